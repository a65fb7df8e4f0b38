package com.calvalix.tk.ui.screen

import androidx.compose.runtime.Composable
import com.calvalix.tk.repository.ChannelRepository

/** Creates invite links (name, max uses, expiry) and lists the group's links. */
@Composable
fun InviteLinksScreen(
    chatId: String,
    channelRepo: ChannelRepository,
    onBack: () -> Unit,
) {
    TODO()
}

package com.calvalix.tk.ui.screen

import androidx.compose.runtime.Composable
import com.calvalix.tk.repository.ChannelRepository

/** The members with their roles; admins and the owner may mute or kick those below them. */
@Composable
fun GroupMembersScreen(
    chatId: String,
    channelRepo: ChannelRepository,
    myUid: String,
    onBack: () -> Unit,
    imageBaseUrl: String,
) {
    TODO()
}

package com.calvalix.tk.ui.screen

import androidx.compose.runtime.Composable
import com.calvalix.tk.repository.ChannelRepository
import com.calvalix.tk.viewmodel.ContactsViewModel

/** Picks friends who are not members yet and invites them. */
@Composable
fun InviteMembersScreen(
    chatId: String,
    contactsViewModel: ContactsViewModel,
    channelRepo: ChannelRepository,
    onBack: () -> Unit,
) {
    TODO()
}

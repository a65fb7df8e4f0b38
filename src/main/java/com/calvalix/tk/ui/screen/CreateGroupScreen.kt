package com.calvalix.tk.ui.screen

import androidx.compose.runtime.Composable
import com.calvalix.tk.repository.ChannelRepository
import com.calvalix.tk.viewmodel.ContactsViewModel

/** A group name and the friends to add; creating opens the new group. */
@Composable
fun CreateGroupScreen(
    contactsViewModel: ContactsViewModel,
    channelRepo: ChannelRepository,
    onBack: () -> Unit,
    onGroupCreated: (String) -> Unit,
) {
    TODO()
}

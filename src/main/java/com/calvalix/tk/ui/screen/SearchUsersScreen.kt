package com.calvalix.tk.ui.screen

import androidx.compose.runtime.Composable
import com.calvalix.tk.viewmodel.ContactsViewModel

@Composable
fun SearchUsersScreen(
    contactsViewModel: ContactsViewModel,
    onUserProfileClick: (uid: String) -> Unit,
    onBack: () -> Unit,
    onOpenChat: (uid: String) -> Unit,
) {
    TODO()
}

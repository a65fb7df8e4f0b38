package com.calvalix.tk.ui.screen

import androidx.compose.runtime.Composable
import com.calvalix.tk.viewmodel.ContactsViewModel

@Composable
fun FriendAppliesScreen(
    contactsViewModel: ContactsViewModel,
    onBack: () -> Unit,
    onAcceptApply: (logId: String) -> Unit,
) {
    TODO()
}

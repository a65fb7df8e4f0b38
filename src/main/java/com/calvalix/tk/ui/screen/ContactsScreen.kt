package com.calvalix.tk.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.calvalix.tk.viewmodel.ContactsState

@Composable
fun ContactsScreen(
    state: ContactsState,
    imageBaseUrl: String,
    onSearchClick: () -> Unit,
    onFriendApplyClick: () -> Unit,
    onContactClick: (peerId: String, friendName: String) -> Unit,
    onCreateGroup: () -> Unit,
    modifier: Modifier = Modifier,
) {
    TODO()
}

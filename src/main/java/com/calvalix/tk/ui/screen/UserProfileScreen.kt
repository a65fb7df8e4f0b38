package com.calvalix.tk.ui.screen

import androidx.compose.runtime.Composable
import com.calvalix.tk.repository.ContactRepository
import com.calvalix.tk.repository.UserRepository

@Composable
fun UserProfileScreen(
    uid: String,
    userRepo: UserRepository,
    contactRepo: ContactRepository,
    myUid: String,
    onBack: () -> Unit,
    onOpenChat: (chatId: String, chatType: Int, chatName: String) -> Unit,
    onAddFriend: (uid: String) -> Unit,
    onSetRemark: (uid: String) -> Unit,
    onUpdateRemark: (uid: String, remark: String) -> Unit,
    onBlockUser: (uid: String) -> Unit,
    onUnblockUser: (uid: String) -> Unit,
) {
    TODO()
}

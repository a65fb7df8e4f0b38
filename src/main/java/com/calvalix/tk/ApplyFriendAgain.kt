/*
 * Makes the same applyFriend call as applyFriend, with no extra step for a repeat request.
 */
package com.calvalix.tk

import com.calvalix.tk.viewmodel.ContactsViewModel

/**
 * 发送好友申请。
 */
suspend fun applyFriendAgain(contactsVm: ContactsViewModel, uid: String) {
    contactsVm.applyFriend(uid)
}

/*
 * Passes uid to ContactsViewModel.applyFriend; any exception it throws reaches the caller.
 */
package com.calvalix.tk

import com.calvalix.tk.viewmodel.ContactsViewModel

/**
 * 申请添加好友。
 */
suspend fun applyFriend(contactsVm: ContactsViewModel, uid: String) {
    contactsVm.applyFriend(uid)
}

/*
 * Deletes a friend and then goes back one screen; any exception is logged and swallowed.
 */
package com.calvalix.tk

import com.calvalix.tk.util.AppLog
import com.calvalix.tk.viewmodel.ContactsViewModel

/**
 * 删除好友：调用 deleteFriend，成功后返回上一页。
 */
suspend fun deleteFriend(contactsVm: ContactsViewModel, uid: String, appState: AndroidAppState) {
    try {
        contactsVm.deleteFriend(uid)
        // Runs only if deleteFriend returns normally, so a failed delete leaves the current page
        // open.
        appState.navigateBack(1)
    } catch (e: Exception) {
        AppLog.e("App", "deleteFriend failed", e)
    }
}

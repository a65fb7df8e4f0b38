/*
 * Sets a friend's remark through the contacts view model; an exception is logged and swallowed, so
 * the caller sees no failure.
 */
package com.calvalix.tk

import com.calvalix.tk.util.AppLog
import com.calvalix.tk.viewmodel.ContactsViewModel

/**
 * 修改好友备注。
 */
suspend fun updateRemark(contactsVm: ContactsViewModel, uid: String, remark: String) {
    try {
        contactsVm.updateRemark(uid, remark)
    } catch (e: Exception) {
        AppLog.e("App", "updateRemark failed", e)
    }
}

package com.calvalix.tk.ui.screen

import kotlinx.coroutines.CoroutineScope

/** Invokes the send-apply callback for the given user id. */
private suspend fun CoroutineScope.sendApply(onSendApply: (String) -> Unit, uid: String) {
    // Calls onSendApply directly, without suspending or starting a new coroutine.
    onSendApply(uid)
}

/*
 * Reloads conversations, logging an exception as an error rather than rethrowing it.
 */
package com.calvalix.tk

import com.calvalix.tk.util.AppLog
import com.calvalix.tk.viewmodel.ConversationViewModel

/**
 * Refresh conversations, logging any failure.
 */
suspend fun refreshAfterRemoveListener(conversationVm: ConversationViewModel) {
    try {
        conversationVm.loadConversations()
    } catch (e: Exception) {
        // The caller sees a normal return even on failure.
        AppLog.e("App", "TCP msg listener refresh failed", e)
    }
}

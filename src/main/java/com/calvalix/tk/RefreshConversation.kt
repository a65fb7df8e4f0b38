/*
 * Reloads the conversation list, logging any exception as an error instead of passing it on to the
 * caller.
 */
package com.calvalix.tk

import com.calvalix.tk.util.AppLog
import com.calvalix.tk.viewmodel.ConversationViewModel

internal suspend fun refreshConversation(
    conversationVm: ConversationViewModel,
) {
    try {
        conversationVm.loadConversations()
    } catch (e: Exception) {
        AppLog.e("App", "refresh on chat back failed", e)
    }
}

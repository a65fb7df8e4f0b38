/*
 * Clears the saved draft of the chat that a navigation destination points to, logging a warning
 * instead of throwing if that fails.
 */
package com.calvalix.tk

import com.calvalix.tk.navigation.NavDestination
import com.calvalix.tk.util.AppLog
import com.calvalix.tk.viewmodel.ConversationViewModel

internal suspend fun clearChatDraft(
    conversationVm: ConversationViewModel,
    dest: NavDestination,
) {
    try {
        // A destination that is not NavDestination.Chat fails this cast, and the catch below logs
        // it like any other error.
        conversationVm.clearDraft((dest as NavDestination.Chat).chatId)
    } catch (e: Exception) {
        AppLog.w("App", "clearDraft failed", e)
    }
}

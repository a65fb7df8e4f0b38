package com.calvalix.tk

import com.calvalix.tk.navigation.NavDestination
import com.calvalix.tk.util.AppLog
import com.calvalix.tk.viewmodel.ConversationViewModel

/**
 * Clear the chat's draft if the new text is blank, otherwise update it.
 */
suspend fun updateDraftDebounced(
    newDraft: String,
    conversationVm: ConversationViewModel,
    dest: NavDestination,
) {
    try {
        // Empty or whitespace-only text clears the draft instead of storing it.
        if (newDraft.isBlank()) {
            // dest must be a Chat; any other destination fails the cast, which is logged.
            conversationVm.clearDraft((dest as NavDestination.Chat).chatId)
        } else {
            conversationVm.updateDraft((dest as NavDestination.Chat).chatId, dest.chatType, newDraft)
        }
    } catch (e: Exception) {
        AppLog.w("App", "debounced updateDraft failed", e)
    }
}

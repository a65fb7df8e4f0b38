/*
 * Loads the chat's messages, then marks the conversation read up to the highest positive server
 * sequence; failures after the load are only logged.
 */
package com.calvalix.tk

import com.calvalix.tk.navigation.NavDestination
import com.calvalix.tk.util.AppLog
import com.calvalix.tk.viewmodel.ChatViewModel
import com.calvalix.tk.viewmodel.ConversationViewModel

/**
 * Load messages and mark conversation as read when entering a chat.
 */
suspend fun markReadOnChatEnter(
    chatVm: ChatViewModel,
    conversationVm: ConversationViewModel,
    dest: NavDestination,
) {
    chatVm.loadMessages()

    try {
        val messages = chatVm.state.value.messages
        val serverSeqs = messages.map { it.serverSeq }
        // Skips zero and negative values, so [0, 5, 3] yields 5.
        val positiveSeqs = serverSeqs.filter { it > 0 }
        if (positiveSeqs.isNotEmpty()) {
            val maxSeq = positiveSeqs.max()
            // Throws if dest is not a Chat; the catch logs it.
            conversationVm.markRead((dest as NavDestination.Chat).chatId, maxSeq)
        }
    } catch (e: Exception) {
        AppLog.w("App", "markRead on chat enter failed", e)
    }
}

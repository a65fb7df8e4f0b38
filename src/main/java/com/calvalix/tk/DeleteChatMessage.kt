/*
 * Deletes one message from the chat view model by its id.
 */
package com.calvalix.tk

import com.calvalix.tk.viewmodel.ChatViewModel

internal suspend fun deleteChatMessage(chatVm: ChatViewModel, msgId: String, serverSeq: Long) {
    chatVm.deleteMessage(msgId)
}

/*
 * Forwards the edited text to the chat view model; no message id is passed.
 */
package com.calvalix.tk

import com.calvalix.tk.viewmodel.ChatViewModel

/**
 * Edit a message.
 */
suspend fun editMessage(chatVm: ChatViewModel, text: String) {
    chatVm.editMessage(text)
}

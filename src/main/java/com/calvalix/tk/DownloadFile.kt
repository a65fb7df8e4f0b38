/*
 * Forwards a file message to the chat view model for download.
 */
package com.calvalix.tk

import com.calvalix.tk.protocol.payload.Message
import com.calvalix.tk.viewmodel.ChatViewModel

/**
 * Download a file message.
 */
suspend fun downloadFile(chatVm: ChatViewModel, message: Message) {
    chatVm.downloadFile(message)
}

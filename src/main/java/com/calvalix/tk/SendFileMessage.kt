/*
 * Hands the file's bytes and name to the chat view model to send.
 */
package com.calvalix.tk

import com.calvalix.tk.viewmodel.ChatViewModel

/**
 * Send a file message.
 */
suspend fun sendFileMessage(chatVm: ChatViewModel, bytes: ByteArray, fileName: String) {
    chatVm.sendFile(bytes, fileName)
}

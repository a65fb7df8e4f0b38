/*
 * Hands the video bytes and file name to the chat view model to send.
 */
package com.calvalix.tk

import com.calvalix.tk.viewmodel.ChatViewModel

/**
 * Send a video message.
 */
suspend fun sendVideoMessage(chatVm: ChatViewModel, bytes: ByteArray, fileName: String) {
    chatVm.sendVideoMessage(bytes, fileName)
}

package com.calvalix.tk

import com.calvalix.tk.viewmodel.ChatViewModel

/**
 * 发送文本消息。
 */
suspend fun sendMessage(chatVm: ChatViewModel, text: String) {
    // Exceptions from sendText are not caught here and reach the caller.
    chatVm.sendText(text)
}

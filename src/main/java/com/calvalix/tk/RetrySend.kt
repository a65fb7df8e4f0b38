/*
 * Passes clientMsgNo to ChatViewModel.retrySend; any exception reaches the caller.
 */
package com.calvalix.tk

import com.calvalix.tk.viewmodel.ChatViewModel

/**
 * 重试发送失败的消息。
 */
suspend fun retrySend(model: ChatViewModel, clientMsgNo: String) {
    model.retrySend(clientMsgNo)
}

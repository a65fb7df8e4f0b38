/*
 * Forwards the reply text with the replied-to message's id, uid, name and type to the chat view
 * model.
 */
package com.calvalix.tk

import com.calvalix.tk.viewmodel.ChatViewModel

/**
 * Send a reply message.
 */
suspend fun sendReplyMessage(
    chatVm: ChatViewModel,
    text: String,
    replyToMsgId: String,
    replyToUid: String,
    replyToName: String,
    replyToType: Int,
) {
    chatVm.sendReply(text, replyToMsgId, replyToUid, replyToName, replyToType)
}

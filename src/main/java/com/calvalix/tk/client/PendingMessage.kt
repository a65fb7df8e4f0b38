package com.calvalix.tk.client

import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.protocol.payload.MessageBody

/**
 * 待发送消息
 */
data class PendingMessage(
    val clientMsgNo: String,
    val clientSeq: Long,
    val chatId: String,
    val chatType: ChatType,
    val body: MessageBody,
    val retryCount: Int = 0,
    val createdAt: Long = System.currentTimeMillis()
)

package com.calvalix.tk.client

/**
 * 消息发送结果
 */
data class SendResult(
    val messageId: String,
    val serverSeq: Long
)

/*
 * Encodes a chat-deletion event, which holds only chatId, into a byte array and decodes it back.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto

import io.netty.buffer.Unpooled

/**
 * 删除聊天会话事件
 *
 * payload: [chatId:string]
 */
data class ChatDeleteEvent(
    val chatId: String
) {
    fun encode(): ByteArray {
        val buf = Unpooled.buffer()
        try {
            IProto.writeString(buf, chatId)
            val bytes = ByteArray(buf.readableBytes())
            buf.readBytes(bytes)
            return bytes
        } finally {
            // Released in finally so the buffer is freed even if writing fails; the returned array
            // is an independent copy.
            buf.release()
        }
    }

    companion object {
        fun decode(data: ByteArray): ChatDeleteEvent {
            val buf = Unpooled.wrappedBuffer(data)
            val chatId = IProto.readString(buf)!!
            return ChatDeleteEvent(chatId)
        }
    }
}

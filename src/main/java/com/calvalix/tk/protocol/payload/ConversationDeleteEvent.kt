/*
 * Serializes a conversation deletion into a standalone byte array holding only the chat id, and
 * parses such an array back; unlike the IProto payloads, it carries no packet type.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto

import io.netty.buffer.Unpooled

/**
 * 会话删除事件
 */
data class ConversationDeleteEvent(
    val chatId: String
) {
    fun encode(): ByteArray {
        val buf = Unpooled.buffer()
        try {
            IProto.writeString(buf, chatId)
            // The bytes are copied into an exact-size array so that finally can release the
            // temporary buffer, even when the write throws.
            val result = ByteArray(buf.readableBytes())
            buf.readBytes(result)
            return result
        } finally {
            buf.release()
        }
    }

    companion object {
        fun decode(data: ByteArray): ConversationDeleteEvent {
            val buf = Unpooled.wrappedBuffer(data)
            val chatId = IProto.readString(buf)!!
            return ConversationDeleteEvent(chatId)
        }
    }
}

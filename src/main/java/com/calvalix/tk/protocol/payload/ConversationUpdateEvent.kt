/*
 * Serializes a conversation's summary state (name, last message, timestamps, unread count and flag
 * values) into a byte array and parses it back. Decode must read the fields in exactly the order
 * encode writes them, because the format has no field tags.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto

import io.netty.buffer.Unpooled

/**
 * 会话更新事件
 */
data class ConversationUpdateEvent(
    val chatId: String,
    val chatType: Int,
    val chatName: String,
    val lastMessage: String,
    val lastMsgTime: Long,
    val lastSeq: Long,
    val unreadCount: Int,
    val isPinned: Int,
    val isMuted: Int
) {
    fun encode(): ByteArray {
        val buf = Unpooled.buffer()
        try {
            IProto.writeString(buf, chatId)
            // Int fields are widened to Long for the varint writer and narrowed back with toInt on
            // decode.
            IProto.writeVarInt(buf, chatType.toLong())
            IProto.writeString(buf, chatName)
            IProto.writeString(buf, lastMessage)
            IProto.writeVarInt(buf, lastMsgTime)
            IProto.writeVarInt(buf, lastSeq)
            IProto.writeVarInt(buf, unreadCount.toLong())
            IProto.writeVarInt(buf, isPinned.toLong())
            IProto.writeVarInt(buf, isMuted.toLong())
            // The bytes are copied out before finally releases the buffer, so the returned array
            // does not depend on it.
            val result = ByteArray(buf.readableBytes())
            buf.readBytes(result)
            return result
        } finally {
            buf.release()
        }
    }

    companion object {
        fun decode(data: ByteArray): ConversationUpdateEvent {
            val buf = Unpooled.wrappedBuffer(data)
            val chatId = IProto.readString(buf)!!
            val chatType = IProto.readVarInt(buf).toInt()
            // A null name or last message decodes as an empty string, whereas a null chat id
            // throws NullPointerException through the !! operator.
            val chatName = IProto.readString(buf) ?: ""
            val lastMessage = IProto.readString(buf) ?: ""
            val lastMsgTime = IProto.readVarInt(buf)
            val lastSeq = IProto.readVarInt(buf)
            val unreadCount = IProto.readVarInt(buf).toInt()
            val isPinned = IProto.readVarInt(buf).toInt()
            val isMuted = IProto.readVarInt(buf).toInt()
            return ConversationUpdateEvent(
                chatId, chatType, chatName, lastMessage, lastMsgTime,
                lastSeq, unreadCount, isPinned, isMuted
            )
        }
    }
}

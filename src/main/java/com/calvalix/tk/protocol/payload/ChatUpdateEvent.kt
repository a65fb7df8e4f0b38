/*
 * Encodes a chat-update event into a byte array and decodes it back; the layout is
 * ChatCreateEvent's without ownerUid: chatId, chatType as varint, name, avatarUrl.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto

import io.netty.buffer.Unpooled

/**
 * 更新聊天会话事件
 *
 * payload: [chatId:string][chatType:varint][name:string][avatarUrl:string]
 */
data class ChatUpdateEvent(
    val chatId: String,
    val chatType: Int,
    val name: String,
    val avatarUrl: String
) {
    fun encode(): ByteArray {
        val buf = Unpooled.buffer()
        try {
            IProto.writeString(buf, chatId)
            IProto.writeVarInt(buf, chatType)
            IProto.writeString(buf, name)
            IProto.writeString(buf, avatarUrl)
            val bytes = ByteArray(buf.readableBytes())
            buf.readBytes(bytes)
            return bytes
        } finally {
            // Frees the buffer even when a write throws; the caller only ever gets the copied
            // array.
            buf.release()
        }
    }

    companion object {
        fun decode(data: ByteArray): ChatUpdateEvent {
            val buf = Unpooled.wrappedBuffer(data)
            val chatId = IProto.readString(buf)!!
            val chatType = IProto.readVarInt(buf).toInt()
            val name = IProto.readString(buf)!!
            // A null avatarUrl becomes an empty string; any bytes left after it are not checked
            // and are ignored.
            val avatarUrl = IProto.readString(buf) ?: ""
            return ChatUpdateEvent(chatId, chatType, name, avatarUrl)
        }
    }
}

/*
 * Turns a chat-creation event into a standalone byte array and back, with fields in the fixed
 * order chatId, chatType (varint), name, avatarUrl, ownerUid; encode and decode must keep that
 * order in step because the fields carry no tags.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto

import io.netty.buffer.Unpooled

/**
 * 创建聊天会话事件
 *
 * payload: [chatId:string][chatType:varint][name:string][avatarUrl:string][ownerUid:string]
 */
data class ChatCreateEvent(
    val chatId: String,
    val chatType: Int,
    val name: String,
    val avatarUrl: String,
    val ownerUid: String
) {
    fun encode(): ByteArray {
        val buf = Unpooled.buffer()
        try {
            IProto.writeString(buf, chatId)
            IProto.writeVarInt(buf, chatType)
            IProto.writeString(buf, name)
            IProto.writeString(buf, avatarUrl)
            IProto.writeString(buf, ownerUid)
            val bytes = ByteArray(buf.readableBytes())
            buf.readBytes(bytes)
            return bytes
        } finally {
            // Runs even if a write throws; the returned array is a copy, so freeing the buffer
            // leaves it intact.
            buf.release()
        }
    }

    companion object {
        fun decode(data: ByteArray): ChatCreateEvent {
            val buf = Unpooled.wrappedBuffer(data)
            val chatId = IProto.readString(buf)!!
            val chatType = IProto.readVarInt(buf).toInt()
            val name = IProto.readString(buf)!!
            // A null avatar or owner becomes an empty string, while a null chatId or name above
            // throws NullPointerException through !!.
            val avatarUrl = IProto.readString(buf) ?: ""
            val ownerUid = IProto.readString(buf) ?: ""
            return ChatCreateEvent(chatId, chatType, name, avatarUrl, ownerUid)
        }
    }
}

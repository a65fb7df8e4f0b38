/*
 * Carries the CHAT_CREATED packet body: the ByteBuf constructor reads fields in the same order
 * writeTo writes them, and the companion acts as the IProtoCreator that builds instances from a
 * buffer. Unlike ChatCreateEvent, chatType travels as a single raw byte, not a varint.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.IProtoCreator
import com.calvalix.tk.protocol.PacketType

import io.netty.buffer.ByteBuf

/**
 * CHAT_CREATED 负载
 */
data class ChatCreatedPayload(
    val chatId: String,
    val chatType: ChatType,
    val chatName: String,
    val creatorUid: String
) : IProto {

    override val packetType: PacketType
        get() = PacketType.CHAT_CREATED

    /**
     * Each read advances the buffer's reader index, so the argument order must match writeTo; any
     * null string throws NullPointerException.
     */
    constructor(buf: ByteBuf) : this(
        chatId = IProto.readString(buf)!!,
        chatType = ChatType.fromCode(buf.readByte()),
        chatName = IProto.readString(buf)!!,
        creatorUid = IProto.readString(buf)!!
    )

    override fun writeTo(buf: ByteBuf) {
        IProto.writeString(buf, chatId)
        buf.writeByte(chatType.code)
        IProto.writeString(buf, chatName)
        IProto.writeString(buf, creatorUid)
    }

    companion object : IProtoCreator<ChatCreatedPayload> {
        override fun create(buf: ByteBuf): ChatCreatedPayload {
            return ChatCreatedPayload(buf)
        }
    }
}

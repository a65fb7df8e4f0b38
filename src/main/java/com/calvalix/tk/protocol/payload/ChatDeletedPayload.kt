/*
 * Carries the CHAT_DELETED packet body as chatId, a one-byte chatType code and operatorUid; the
 * buffer constructor and writeTo must list the fields in the same order, and the companion
 * IProtoCreator builds instances by calling that constructor.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.IProtoCreator
import com.calvalix.tk.protocol.PacketType

import io.netty.buffer.ByteBuf

/**
 * CHAT_DELETED 负载
 */
data class ChatDeletedPayload(
    val chatId: String,
    val chatType: ChatType,
    val operatorUid: String
) : IProto {

    override val packetType: PacketType
        get() = PacketType.CHAT_DELETED

    /**
     * Any null string read here throws NullPointerException through !!.
     */
    constructor(buf: ByteBuf) : this(
        chatId = IProto.readString(buf)!!,
        chatType = ChatType.fromCode(buf.readByte()),
        operatorUid = IProto.readString(buf)!!
    )

    override fun writeTo(buf: ByteBuf) {
        IProto.writeString(buf, chatId)
        buf.writeByte(chatType.code)
        IProto.writeString(buf, operatorUid)
    }

    companion object : IProtoCreator<ChatDeletedPayload> {
        override fun create(buf: ByteBuf): ChatDeletedPayload {
            return ChatDeletedPayload(buf)
        }
    }
}

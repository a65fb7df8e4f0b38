/*
 * Carries a chat-change notice as a CHAT_UPDATED packet. writeTo serializes the six fields in a
 * fixed order, and the companion create reads them back in that same order, so both must change
 * together.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.IProtoCreator
import com.calvalix.tk.protocol.PacketType

import io.netty.buffer.ByteBuf

/**
 * 会话变更通知 Payload，类型 [PacketType.CHAT_UPDATED]。
 *
 * Wire 格式：
 *   [chatId:str] [chatType:u8] [field:str] [oldValue:str] [newValue:str] [operatorUid:str]
 */
data class ChatUpdatedPayload(
    val chatId: String,
    val chatType: ChatType,
    val field: String,
    val oldValue: String?,
    val newValue: String?,
    val operatorUid: String
) : IProto {

    override val packetType: PacketType = PacketType.CHAT_UPDATED

    /**
     * oldValue and newValue may be null and are passed to writeString as they are; chatType goes
     * out as one byte taken from its code.
     */
    override fun writeTo(buf: ByteBuf) {
        IProto.writeString(buf, chatId)
        buf.writeByte(chatType.code)
        IProto.writeString(buf, field)
        IProto.writeString(buf, oldValue)
        IProto.writeString(buf, newValue)
        IProto.writeString(buf, operatorUid)
    }

    companion object : IProtoCreator<ChatUpdatedPayload> {
        /**
         * Reads the fields in writeTo's order. A null read for chatId, field or operatorUid throws
         * NullPointerException through !!, while oldValue and newValue may stay null.
         */
        override fun create(buf: ByteBuf): ChatUpdatedPayload = ChatUpdatedPayload(
            chatId = IProto.readString(buf)!!,
            chatType = ChatType.fromCode(buf.readByte()),
            field = IProto.readString(buf)!!,
            oldValue = IProto.readString(buf),
            newValue = IProto.readString(buf),
            operatorUid = IProto.readString(buf)!!
        )
    }
}

/*
 * Holds a receive acknowledgement for one message and encodes it to, and decodes it from, a Netty
 * ByteBuf; the companion builds it through the IProtoCreator interface.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.IProtoCreator
import com.calvalix.tk.protocol.PacketType
import io.netty.buffer.ByteBuf

data class RecvAckPayload(
    val messageId: String,
    val chatId: String,
    val chatType: ChatType,
    val serverSeq: Long
) : IProto {

    override val packetType get() = PacketType.RECVACK

    /**
     * Fields are read in the exact order writeTo writes them; a null string read here fails the
     * non-null assertion and throws.
     */
    constructor(buf: ByteBuf) : this(
        IProto.readString(buf)!!,
        IProto.readString(buf)!!,
        ChatType.fromCode(buf.readByte()),
        IProto.readVarInt(buf)
    )

    override fun writeTo(buf: ByteBuf) {
        IProto.writeString(buf, messageId)
        IProto.writeString(buf, chatId)
        buf.writeByte(chatType.code)
        IProto.writeVarInt(buf, serverSeq)
    }

    companion object : IProtoCreator<RecvAckPayload> {
        override fun create(buf: ByteBuf) = RecvAckPayload(buf)
    }
}

/*
 * Encodes and decodes a SUBSCRIBE packet that names one chat and a last sequence number. The
 * companion's create and the ByteBuf constructor read the fields in the same order that writeTo
 * writes them.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.IProtoCreator
import com.calvalix.tk.protocol.PacketType

import io.netty.buffer.ByteBuf

data class SubscribePayload(
    val chatId: String,
    val lastSeq: Long
) : IProto {
    override val packetType = PacketType.SUBSCRIBE

    /**
     * If the chat id read from the buffer is null, the !! throws here.
     */
    constructor(buf: ByteBuf) : this(
        chatId = IProto.readString(buf)!!,
        lastSeq = IProto.readVarInt(buf)
    )

    override fun writeTo(buf: ByteBuf) {
        IProto.writeString(buf, chatId)
        IProto.writeVarInt(buf, lastSeq)
    }

    companion object : IProtoCreator<SubscribePayload> {
        override fun create(buf: ByteBuf): SubscribePayload {
            return SubscribePayload(buf)
        }
    }
}

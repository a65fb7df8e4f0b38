/*
 * Encodes and decodes an acknowledgement packet: a one-byte code, then an optional message id and
 * an optional reason string, read and written in that same order.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.IProtoCreator
import com.calvalix.tk.protocol.PacketType
import io.netty.buffer.ByteBuf

data class AckPayload(
    val code: Byte,
    val messageId: String?,
    val reason: String?,
) : IProto {

    override val packetType: PacketType = PacketType.ACK

    constructor(buf: ByteBuf) : this(
        buf.readByte(),
        IProto.readString(buf),
        IProto.readString(buf),
    )

    override fun writeTo(buf: ByteBuf) {
        // Only the low eight bits of the widened Int are written.
        buf.writeByte(code.toInt())
        IProto.writeString(buf, messageId)
        IProto.writeString(buf, reason)
    }

    companion object : IProtoCreator<AckPayload> {
        override fun create(buf: ByteBuf): AckPayload = AckPayload(buf)
    }
}

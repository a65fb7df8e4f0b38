/*
 * Carries a typing indicator as a TYPING message body made of one raw action byte, read and
 * written with no length prefix.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.PacketType

import io.netty.buffer.ByteBuf

class TypingBody(
    val action: Byte
) : MessageBody {
    override val packetType = PacketType.TYPING

    constructor(buf: ByteBuf) : this(
        action = buf.readByte()
    )

    override fun writeTo(buf: ByteBuf) {
        // writeByte keeps only the low eight bits, so a negative byte also round-trips unchanged.
        buf.writeByte(action.toInt())
    }

    companion object : MessageBodyCreator<TypingBody> {
        override fun create(buf: ByteBuf): TypingBody {
            return TypingBody(buf)
        }
    }
}

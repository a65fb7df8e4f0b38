/*
 * Encodes and decodes the server's acknowledgement of a sent message, matched to that message by
 * clientMsgNo. writeTo and the companion's create use the same field order. reason is the only
 * field that stays nullable after a round trip.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.IProtoCreator
import com.calvalix.tk.protocol.PacketType
import io.netty.buffer.ByteBuf

/** The server's answer to a sent message; code 0 is accepted, any other is refused with a reason. */
data class SendAckPayload(
    val clientMsgNo: String,
    val code: Byte,
    val messageId: String,
    val serverSeq: Long,
    val timestamp: Long,
    val reason: String?,
) : IProto {
    override val packetType: PacketType get() = PacketType.SENDACK

    override fun writeTo(buf: ByteBuf) {
        IProto.writeString(buf, clientMsgNo)
        // code takes one raw byte, not a var-int.
        buf.writeByte(code.toInt())
        IProto.writeString(buf, messageId)
        IProto.writeVarInt(buf, serverSeq)
        IProto.writeVarInt(buf, timestamp)
        IProto.writeString(buf, reason)
    }

    companion object : IProtoCreator<SendAckPayload> {
        /**
         * clientMsgNo must be present or !! throws. A missing messageId is read as "", while
         * reason keeps its null.
         */
        override fun create(buf: ByteBuf) = SendAckPayload(
            IProto.readString(buf)!!,
            buf.readByte(),
            IProto.readString(buf) ?: "",
            IProto.readVarInt(buf),
            IProto.readVarInt(buf),
            IProto.readString(buf),
        )
    }
}

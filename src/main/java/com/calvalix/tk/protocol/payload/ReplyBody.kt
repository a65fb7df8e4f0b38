/*
 * Encodes and decodes a reply body: the reply text followed by the id, uid, display name and
 * packet code of the quoted message. writeTo and create must keep the same field order.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.PacketType
import io.netty.buffer.ByteBuf

/** A text that quotes another message; replyToType is the quoted message's packet code. */
class ReplyBody(
    val text: String,
    val replyToMsgId: String,
    val replyToUid: String,
    val replyToName: String,
    val replyToType: Int,
) : MessageBody {
    override val packetType: PacketType get() = PacketType.REPLY

    override fun writeTo(buf: ByteBuf) {
        IProto.writeString(buf, text)
        IProto.writeString(buf, replyToMsgId)
        IProto.writeString(buf, replyToUid)
        IProto.writeString(buf, replyToName)
        // replyToType is written as a var-int and narrowed back to Int on read.
        IProto.writeVarInt(buf, replyToType.toLong())
    }

    companion object : MessageBodyCreator<ReplyBody> {
        /**
         * text and replyToMsgId must be present or !! throws. A missing replyToUid or replyToName
         * is read as "".
         */
        override fun create(buf: ByteBuf) = ReplyBody(
            IProto.readString(buf)!!,
            IProto.readString(buf)!!,
            IProto.readString(buf) ?: "",
            IProto.readString(buf) ?: "",
            IProto.readVarInt(buf).toInt(),
        )
    }
}

/*
 * Message body of formatted segments plus mentioned user ids; writeTo emits a short count, then
 * each segment's type, text and href, then the id list, and the ByteBuf constructor reads them
 * back in the same order.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.PacketType
import io.netty.buffer.ByteBuf

class RichBody(
    val segments: List<RichSegment>,
    val mentionUids: List<String>
) : MessageBody {

    override val packetType get() = PacketType.RICH

    constructor(buf: ByteBuf) : this(
        readSegments(buf),
        IProto.readStringList(buf)
    )

    override fun writeTo(buf: ByteBuf) {
        buf.writeShort(segments.size)
        for (seg in segments) {
            // The type is a Byte; toInt widens it for writeByte, which keeps only the low eight
            // bits.
            buf.writeByte(seg.type.toInt())
            IProto.writeString(buf, seg.text)
            IProto.writeString(buf, seg.href)
        }
        IProto.writeStringList(buf, mentionUids)
    }

    companion object : MessageBodyCreator<RichBody> {
        override fun create(buf: ByteBuf) = RichBody(buf)

        // A non-positive count yields an empty list
        private fun readSegments(buf: ByteBuf): List<RichSegment> {
            val count = buf.readShort().toInt()
            return (0 until count).map {
                RichSegment(
                    type = buf.readByte(),
                    text = IProto.readString(buf),
                    href = IProto.readString(buf)
                )
            }
        }
    }
}

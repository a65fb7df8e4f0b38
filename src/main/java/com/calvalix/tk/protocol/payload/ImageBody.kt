/*
 * Encodes and decodes an image message body. writeTo puts url, width, height and size on the
 * buffer in that order, and the companion's create reads them back in the same order, so the two
 * must change together.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.PacketType
import io.netty.buffer.ByteBuf

/** An uploaded image; url is the server path it is served from. */
class ImageBody(
    val url: String,
    val width: Int,
    val height: Int,
    val size: Long,
) : MessageBody {
    override val packetType: PacketType get() = PacketType.IMAGE

    override fun writeTo(buf: ByteBuf) {
        IProto.writeString(buf, url)
        IProto.writeVarInt(buf, width.toLong())
        IProto.writeVarInt(buf, height.toLong())
        IProto.writeVarInt(buf, size)
    }

    companion object : MessageBodyCreator<ImageBody> {
        /**
         * Throws if readString gives null for the url; width and height come in as var-int Longs
         * and are cut to Int.
         */
        override fun create(buf: ByteBuf) = ImageBody(
            IProto.readString(buf)!!,
            IProto.readVarInt(buf).toInt(),
            IProto.readVarInt(buf).toInt(),
            IProto.readVarInt(buf),
        )
    }
}

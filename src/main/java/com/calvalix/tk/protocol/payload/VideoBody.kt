/*
 * Describes a VIDEO message body: the URL, width, height, size, duration and an optional cover
 * URL. The ByteBuf constructor reads them in exactly the order writeTo writes them.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.PacketType

import io.netty.buffer.ByteBuf

class VideoBody(
    val url: String,
    val width: Int,
    val height: Int,
    val size: Long,
    val duration: Int,
    val coverUrl: String?
) : MessageBody {
    override val packetType = PacketType.VIDEO

    constructor(buf: ByteBuf) : this(
        url = IProto.readString(buf)!!,
        width = IProto.readVarInt(buf).toInt(),
        height = IProto.readVarInt(buf).toInt(),
        size = IProto.readVarInt(buf),
        duration = IProto.readVarInt(buf).toInt(),
        coverUrl = IProto.readString(buf)
    )

    override fun writeTo(buf: ByteBuf) {
        IProto.writeString(buf, url)
        IProto.writeVarInt(buf, width.toLong())
        IProto.writeVarInt(buf, height.toLong())
        IProto.writeVarInt(buf, size)
        IProto.writeVarInt(buf, duration.toLong())
        IProto.writeString(buf, coverUrl)
    }

    companion object : MessageBodyCreator<VideoBody> {
        override fun create(buf: ByteBuf): VideoBody {
            return VideoBody(buf)
        }
    }
}

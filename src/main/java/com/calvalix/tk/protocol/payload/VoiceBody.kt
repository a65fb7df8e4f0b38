/*
 * Encodes and decodes a voice body as url, duration and size, in that order. The companion's
 * create reads the fields back in the order writeTo writes them.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.PacketType
import io.netty.buffer.ByteBuf

/** An uploaded voice recording; duration in seconds. */
class VoiceBody(
    val url: String,
    val duration: Int,
    val size: Long,
) : MessageBody {
    override val packetType: PacketType get() = PacketType.VOICE

    override fun writeTo(buf: ByteBuf) {
        IProto.writeString(buf, url)
        IProto.writeVarInt(buf, duration.toLong())
        IProto.writeVarInt(buf, size)
    }

    companion object : MessageBodyCreator<VoiceBody> {
        /**
         * Throws if the url is missing; duration is narrowed from the var-int Long to Int.
         */
        override fun create(buf: ByteBuf) = VoiceBody(
            IProto.readString(buf)!!,
            IProto.readVarInt(buf).toInt(),
            IProto.readVarInt(buf),
        )
    }
}

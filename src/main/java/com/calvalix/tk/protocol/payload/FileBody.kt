/*
 * A file message body written as url, name and size in that fixed order, and read back by the
 * companion creator in the same order.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.PacketType
import io.netty.buffer.ByteBuf

/** An uploaded file; url is the server path it is served from. */
class FileBody(
    val url: String,
    val fileName: String,
    val size: Long,
) : MessageBody {
    override val packetType: PacketType get() = PacketType.FILE

    override fun writeTo(buf: ByteBuf) {
        IProto.writeString(buf, url)
        IProto.writeString(buf, fileName)
        IProto.writeVarInt(buf, size)
    }

    companion object : MessageBodyCreator<FileBody> {
        /**
         * A null url throws through !!; a null name becomes an empty string.
         */
        override fun create(buf: ByteBuf) = FileBody(
            IProto.readString(buf)!!,
            IProto.readString(buf) ?: "",
            IProto.readVarInt(buf),
        )
    }
}

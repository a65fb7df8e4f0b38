/*
 * Encodes a location message body as two 8-byte doubles followed by two optional strings. The
 * buffer constructor must read in writeTo's order, and the companion create lets body decoding
 * build it from a buffer.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.PacketType
import io.netty.buffer.ByteBuf

/** Location message. Body: latitude FLOAT64, longitude FLOAT64, title STRING, address STRING. */
data class LocationBody(
    val latitude: Double,
    val longitude: Double,
    val title: String?,
    val address: String?,
) : MessageBody {

    /**
     * Coordinates use ByteBuf's big-endian doubles, and title and address stay null when
     * readString yields null.
     */
    constructor(buf: ByteBuf) : this(
        buf.readDouble(),
        buf.readDouble(),
        IProto.readString(buf),
        IProto.readString(buf),
    )

    override val packetType: PacketType get() = PacketType.LOCATION

    override fun writeTo(buf: ByteBuf) {
        buf.writeDouble(latitude)
        buf.writeDouble(longitude)
        IProto.writeString(buf, title)
        IProto.writeString(buf, address)
    }

    companion object : MessageBodyCreator<LocationBody> {
        override fun create(buf: ByteBuf): LocationBody {
            return LocationBody(buf)
        }
    }
}

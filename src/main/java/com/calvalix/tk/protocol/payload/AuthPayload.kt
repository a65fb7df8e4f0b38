/*
 * Carries the login token, device, protocol version and last seen event id; writeTo and create
 * keep the same field order, and the companion also holds the result codes used in the server's
 * reply.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.IProtoCreator
import com.calvalix.tk.protocol.PacketType
import io.netty.buffer.ByteBuf

/**
 * The first packet of a connection. The server answers with an [AckPayload]:
 * code [OK], [TOKEN_INVALID] or [VERSION_UNSUPPORTED] with its reason.
 */
data class AuthPayload(
    val token: String,
    val deviceId: String,
    val deviceName: String,
    val protocolVersion: Int,
    val lastEventId: Long,
) : IProto {
    override val packetType: PacketType get() = PacketType.AUTH

    override fun writeTo(buf: ByteBuf) {
        IProto.writeString(buf, token)
        IProto.writeString(buf, deviceId)
        IProto.writeString(buf, deviceName)
        IProto.writeVarInt(buf, protocolVersion.toLong())
        IProto.writeVarInt(buf, lastEventId)
    }

    companion object : IProtoCreator<AuthPayload> {
        const val OK: Byte = 0
        const val TOKEN_INVALID: Byte = 1
        const val VERSION_UNSUPPORTED: Byte = 2

        /**
         * The token must be present or !! throws; a null device id or name reads back as an empty
         * string.
         */
        override fun create(buf: ByteBuf) = AuthPayload(
            IProto.readString(buf)!!,
            IProto.readString(buf) ?: "",
            IProto.readString(buf) ?: "",
            IProto.readVarInt(buf).toInt(),
            IProto.readVarInt(buf),
        )
    }
}

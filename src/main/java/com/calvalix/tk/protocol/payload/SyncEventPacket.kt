/*
 * Wraps one sync event as a SYNC_EVENT packet made of an id, a numeric type code and opaque
 * payload bytes, read and written in that order. eventTypeName maps the code through SyncEventType
 * for display.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.IProtoCreator
import com.calvalix.tk.protocol.PacketType

import io.netty.buffer.ByteBuf

data class SyncEventPacket(
    val eventId: Long,
    val eventType: Int,
    val payload: ByteArray
) : IProto {
    override val packetType = PacketType.SYNC_EVENT

    constructor(buf: ByteBuf) : this(
        eventId = IProto.readVarInt(buf),
        eventType = IProto.readVarInt(buf).toInt(),
        payload = IProto.readByteArray(buf) ?: ByteArray(0)
    )

    fun eventTypeName(): String {
        return SyncEventType.fromCode(eventType)?.name ?: "UNKNOWN($eventType)"
    }

    override fun writeTo(buf: ByteBuf) {
        IProto.writeVarInt(buf, eventId)
        IProto.writeVarInt(buf, eventType.toLong())
        IProto.writeByteArray(buf, payload)
    }

    companion object : IProtoCreator<SyncEventPacket> {
        override fun create(buf: ByteBuf): SyncEventPacket {
            return SyncEventPacket(buf)
        }
    }
}

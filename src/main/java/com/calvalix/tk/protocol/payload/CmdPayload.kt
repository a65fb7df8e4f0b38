/*
 * Packs a command as two strings under packet type CMD, cmdType then payload, and create reads
 * them back in that order.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.IProtoCreator
import com.calvalix.tk.protocol.PacketType

import io.netty.buffer.ByteBuf

data class CmdPayload(
    val cmdType: String,
    val payload: String
) : IProto {
    override val packetType: PacketType = PacketType.CMD

    override fun writeTo(buf: ByteBuf) {
        IProto.writeString(buf, cmdType)
        IProto.writeString(buf, payload)
    }

    companion object : IProtoCreator<CmdPayload> {
        /**
         * A null cmdType read throws through !!, but a null payload becomes an empty string, so a
         * decoded payload is never null.
         */
        override fun create(buf: ByteBuf): CmdPayload = CmdPayload(
            cmdType = IProto.readString(buf)!!,
            payload = IProto.readString(buf) ?: ""
        )
    }
}

/*
 * Represents the DISCONNECT packet as a singleton with an empty body; writeTo emits no bytes, and
 * CREATOR reads none and returns the same instance.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.IProtoCreator
import com.calvalix.tk.protocol.PacketType

import io.netty.buffer.ByteBuf

/**
 * 断开连接信号 - 空报文，仅作为语义标识
 */
object DisconnectSignal : IProto {
    override val packetType: PacketType = PacketType.DISCONNECT

    override fun writeTo(buf: ByteBuf) {}

    val CREATOR = object : IProtoCreator<DisconnectSignal> {
        override fun create(buf: ByteBuf): DisconnectSignal = DisconnectSignal
    }
}

/*
 * Encodes and decodes an UNSUBSCRIBE packet that holds only a chat id. The companion's create
 * builds it from a buffer through the ByteBuf constructor, which undoes writeTo.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.IProtoCreator
import com.calvalix.tk.protocol.PacketType

import io.netty.buffer.ByteBuf

data class UnsubscribePayload(
    val chatId: String
) : IProto {
    override val packetType = PacketType.UNSUBSCRIBE

    constructor(buf: ByteBuf) : this(
        chatId = IProto.readString(buf)!!
    )

    override fun writeTo(buf: ByteBuf) {
        IProto.writeString(buf, chatId)
    }

    companion object : IProtoCreator<UnsubscribePayload> {
        override fun create(buf: ByteBuf): UnsubscribePayload {
            return UnsubscribePayload(buf)
        }
    }
}

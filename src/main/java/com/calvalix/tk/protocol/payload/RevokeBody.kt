/*
 * Message body naming one message to revoke; that id is its only encoded field.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.PacketType
import io.netty.buffer.ByteBuf

class RevokeBody(
    val targetMessageId: String
) : MessageBody {

    override val packetType: PacketType get() = PacketType.REVOKE

    /**
     * A null id read from the buffer throws at the non-null assertion.
     */
    constructor(buf: ByteBuf) : this(IProto.readString(buf)!!)

    override fun writeTo(buf: ByteBuf) {
        IProto.writeString(buf, targetMessageId)
    }

    companion object : MessageBodyCreator<RevokeBody> {
        override fun create(buf: ByteBuf) = RevokeBody(buf)
    }
}

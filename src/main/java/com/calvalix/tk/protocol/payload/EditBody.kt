/*
 * Carries an edit of an earlier message: the target message id, the replacement content and the
 * edit timestamp. They are written in that order and read back through the ByteBuf constructor,
 * which the companion creator calls.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.PacketType

import io.netty.buffer.ByteBuf

/**
 * 消息编辑 Body
 */
class EditBody(
    val targetMessageId: String,
    val newContent: String,
    val editedAt: Long
) : MessageBody {

    override val packetType: PacketType = PacketType.EDIT

    /**
     * The named-argument order fixes the read order, and a null string throws through !!.
     */
    constructor(buf: ByteBuf) : this(
        targetMessageId = IProto.readString(buf)!!,
        newContent = IProto.readString(buf)!!,
        editedAt = IProto.readVarInt(buf)
    )

    override fun writeTo(buf: ByteBuf) {
        IProto.writeString(buf, targetMessageId)
        IProto.writeString(buf, newContent)
        IProto.writeVarInt(buf, editedAt)
    }

    companion object : MessageBodyCreator<EditBody> {
        override fun create(buf: ByteBuf): EditBody = EditBody(buf)
    }
}

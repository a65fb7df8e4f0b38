/*
 * Serializes a card message body for a shared user as four strings in a fixed order; the companion
 * creator builds it from a buffer through the ByteBuf constructor.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.PacketType
import io.netty.buffer.ByteBuf

/**
 * 名片消息体
 *
 * 字段：
 * - uid: 被分享用户uid  nullable:false
 * - name: 用户名       nullable:false
 * - avatar: 用户头像    nullable:true
 * - phone: 用户手机号   nullable:true
 */
class CardBody(
    val uid: String,
    val name: String,
    val avatar: String?,
    val phone: String?,
) : MessageBody {

    override val packetType: PacketType = PacketType.CARD

    /**
     * Decoding throws NullPointerException if uid or name reads back as null, while avatar and
     * phone stay nullable.
     */
    constructor(buf: ByteBuf) : this(
        IProto.readString(buf)!!,
        IProto.readString(buf)!!,
        IProto.readString(buf),
        IProto.readString(buf),
    )

    /**
     * The write order must match the constructor's read order.
     */
    override fun writeTo(buf: ByteBuf) {
        IProto.writeString(buf, uid)
        IProto.writeString(buf, name)
        IProto.writeString(buf, avatar)
        IProto.writeString(buf, phone)
    }

    companion object : MessageBodyCreator<CardBody> {
        override fun create(buf: ByteBuf): CardBody = CardBody(buf)
    }
}

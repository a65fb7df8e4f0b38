/*
 * Carries a group announcement packet of type CHAT_ANNOUNCEMENT as three required strings: group
 * id, content and operator uid. Reading and writing follow the same field order, and the companion
 * lets callers build the payload straight from a buffer.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.IProtoCreator
import com.calvalix.tk.protocol.PacketType
import io.netty.buffer.ByteBuf

/**
 * 群公告载荷
 *
 * 包类型：CHAT_ANNOUNCEMENT
 *
 * 字段：
 * - chatId: 群ID                            nullable: false
 * - content: 公告内容                        nullable: false
 * - operatorUid: 操作人ID                    nullable: false
 */
data class ChatAnnouncementPayload(
    val chatId: String,
    val content: String,
    val operatorUid: String
) : IProto {

    override val packetType: PacketType = PacketType.CHAT_ANNOUNCEMENT

    /**
     * A null in any of the three decoded strings makes !! throw NullPointerException.
     */
    constructor(buf: ByteBuf) : this(
        IProto.readString(buf)!!,
        IProto.readString(buf)!!,
        IProto.readString(buf)!!
    )

    override fun writeTo(buf: ByteBuf) {
        IProto.writeString(buf, chatId)
        IProto.writeString(buf, content)
        IProto.writeString(buf, operatorUid)
    }

    companion object : IProtoCreator<ChatAnnouncementPayload> {
        override fun create(buf: ByteBuf): ChatAnnouncementPayload = ChatAnnouncementPayload(buf)
    }
}

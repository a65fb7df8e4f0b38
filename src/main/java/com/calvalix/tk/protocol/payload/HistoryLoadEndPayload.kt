/*
 * Wraps the HISTORY_LOAD_END packet body: the chat id, the sequence boundary of the loaded page
 * and whether more history remains. These are written and read in the same fixed order.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.IProtoCreator
import com.calvalix.tk.protocol.PacketType

import io.netty.buffer.ByteBuf

/**
 * 分页加载历史消息封包载体（Payload）
 *
 * 用于包装 HISTORY_LOAD_END 类型的封包，指示客户端该会话的历史加载已结束。
 *
 * 协议格式：
 * - chatId: String
 * - beforeSeq: VarInt
 * - hasMore: Boolean
 */
data class HistoryLoadEndPayload(
    val chatId: String,
    val beforeSeq: Long,
    val hasMore: Boolean,
) : IProto {

    override val packetType: PacketType = PacketType.HISTORY_LOAD_END

    override fun writeTo(buf: ByteBuf) {
        IProto.writeString(buf, chatId)
        IProto.writeVarInt(buf, beforeSeq)
        // hasMore is written as a single Netty boolean byte rather than a varint, so create must
        // read it with readBoolean.
        buf.writeBoolean(hasMore)
    }

    companion object : IProtoCreator<HistoryLoadEndPayload> {
        override fun create(buf: ByteBuf): HistoryLoadEndPayload {
            return HistoryLoadEndPayload(
                chatId = IProto.readString(buf)!!,
                beforeSeq = IProto.readVarInt(buf),
                hasMore = buf.readBoolean(),
            )
        }
    }
}

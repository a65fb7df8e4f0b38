/*
 * Carries a HISTORY_LOAD request for a chat's history as a string and two varints. The buffer
 * constructor reads fields in exactly the order writeTo writes them, and the companion create
 * hands decoding to that constructor.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.IProtoCreator
import com.calvalix.tk.protocol.PacketType
import io.netty.buffer.ByteBuf

/**
 * HISTORY_LOAD packet payload.
 *
 * frame payload structure:
 * ```
 * chatId      : STRING
 * beforeSeq   : VARINT
 * limit       : VARINT  = batch size
 * ```
 */
data class HistoryLoadPayload(
    val chatId: String,
    val beforeSeq: Long,
    val limit: Int,
) : IProto {

    /**
     * A null chatId fails with NullPointerException, and limit is narrowed to Int by toInt.
     */
    constructor(buf: ByteBuf) : this(
        IProto.readString(buf)!!,
        IProto.readVarInt(buf),
        IProto.readVarInt(buf).toInt(),
    )

    override val packetType: PacketType
        get() = PacketType.HISTORY_LOAD

    override fun writeTo(buf: ByteBuf) {
        IProto.writeString(buf, chatId)
        IProto.writeVarInt(buf, beforeSeq)
        IProto.writeVarInt(buf, limit.toLong())
    }

    companion object : IProtoCreator<HistoryLoadPayload> {
        override fun create(buf: ByteBuf): HistoryLoadPayload {
            return HistoryLoadPayload(buf)
        }
    }
}

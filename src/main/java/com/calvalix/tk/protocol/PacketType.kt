/*
 * Assigns each packet its wire code and frames a packet as a varint type followed by its payload.
 * encode and decode are the two ends of that framing. decode reads the code, sends any code in the
 * message range to Message.create along with the type, and sends every other known code to its own
 * creator. Each creator must read exactly what its writeTo wrote, since encode writes no payload
 * length.
 */
package com.calvalix.tk.protocol

import com.calvalix.tk.protocol.payload.AckPayload
import com.calvalix.tk.protocol.payload.AuthPayload
import com.calvalix.tk.protocol.payload.ChatAnnouncementPayload
import com.calvalix.tk.protocol.payload.ChatCreatedPayload
import com.calvalix.tk.protocol.payload.ChatDeletedPayload
import com.calvalix.tk.protocol.payload.ChatUpdatedPayload
import com.calvalix.tk.protocol.payload.CmdPayload
import com.calvalix.tk.protocol.payload.DisconnectSignal
import com.calvalix.tk.protocol.payload.HistoryLoadEndPayload
import com.calvalix.tk.protocol.payload.HistoryLoadPayload
import com.calvalix.tk.protocol.payload.Message
import com.calvalix.tk.protocol.payload.RecvAckPayload
import com.calvalix.tk.protocol.payload.SendAckPayload
import com.calvalix.tk.protocol.payload.SubscribePayload
import com.calvalix.tk.protocol.payload.SyncEventPacket
import com.calvalix.tk.protocol.payload.UnsubscribePayload
import io.netty.buffer.ByteBuf

/**
 * Wire codes of the packets. 20..89 are message bodies, carried in a [Message];
 * 30 and 90..98 are drawn as centred notices.
 */
enum class PacketType(val code: Int) {
    AUTH(1),
    ACK(2),
    DISCONNECT(3),
    SENDACK(4),
    RECVACK(5),
    SUBSCRIBE(6),
    UNSUBSCRIBE(7),
    HISTORY_LOAD(8),
    HISTORY_LOAD_END(9),
    SYNC_EVENT(10),
    CMD(11),

    TEXT(20),
    IMAGE(21),
    VOICE(22),
    VIDEO(23),
    FILE(24),
    LOCATION(25),
    CARD(26),
    REPLY(27),
    RICH(28),
    REVOKE(30),
    EDIT(31),
    TYPING(32),

    CHAT_CREATED(90),
    CHAT_UPDATED(91),
    CHAT_DELETED(92),
    CHAT_ANNOUNCEMENT(93),
    ;

    /**
     * True for TEXT through TYPING, including REVOKE, EDIT and TYPING, and false for the control
     * packets below 20 and the chat events from 90.
     */
    val isMessage: Boolean get() = code in 20..89

    companion object {
        fun fromCode(code: Int): PacketType? = entries.find { it.code == code }

        /** Writes [type varint][payload]. */
        fun encode(proto: IProto, buf: ByteBuf) {
            // Every code here is below 128, so the type takes one byte, e.g. TEXT writes 0x14.
            IProto.writeVarInt(buf, proto.packetType.code.toLong())
            proto.writeTo(buf)
        }

        /** Reads what [encode] wrote; null for an unknown type. */
        fun decode(buf: ByteBuf): IProto? {
            // An unknown code returns null at once, before any payload byte is read.
            val type = fromCode(IProto.readVarInt(buf).toInt()) ?: return null
            // All message bodies share one reader, which is given the type because the code alone
            // picks the body.
            if (type.isMessage) return Message.create(type, buf)
            return when (type) {
                AUTH -> AuthPayload.create(buf)
                ACK -> AckPayload.create(buf)
                DISCONNECT -> DisconnectSignal.CREATOR.create(buf)
                SENDACK -> SendAckPayload.create(buf)
                RECVACK -> RecvAckPayload.create(buf)
                SUBSCRIBE -> SubscribePayload.create(buf)
                UNSUBSCRIBE -> UnsubscribePayload.create(buf)
                HISTORY_LOAD -> HistoryLoadPayload.create(buf)
                HISTORY_LOAD_END -> HistoryLoadEndPayload.create(buf)
                SYNC_EVENT -> SyncEventPacket.create(buf)
                CMD -> CmdPayload.create(buf)
                CHAT_CREATED -> ChatCreatedPayload.create(buf)
                CHAT_UPDATED -> ChatUpdatedPayload.create(buf)
                CHAT_DELETED -> ChatDeletedPayload.create(buf)
                CHAT_ANNOUNCEMENT -> ChatAnnouncementPayload.create(buf)
                else -> null
            }
        }
    }
}

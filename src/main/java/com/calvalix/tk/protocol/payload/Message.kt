/*
 * Puts a chat message on the wire as a header followed by a body, and reads it back. MessageHeader
 * writes its fields in one fixed order, and its ByteBuf constructor reads them in that same order.
 * Message.writeTo writes the header and then the body. Message.create reads the header first and
 * then asks MessageBodyCreator.forType for a reader chosen by packet type. The packet type is not
 * in the stream these methods read, so the caller must supply it.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.PacketType
import io.netty.buffer.ByteBuf

/**
 * The envelope of a message. The client fills chatId, chatType, clientMsgNo and clientSeq;
 * the server sets messageId, senderUid, serverSeq and timestamp.
 */
data class MessageHeader(
    val chatId: String,
    val chatType: ChatType,
    val clientMsgNo: String,
    val clientSeq: Long = 0,
    val messageId: String = "",
    val senderUid: String = "",
    val serverSeq: Long = 0,
    val timestamp: Long = 0,
    val flags: Int = 0,
) {
    /**
     * Mirrors writeTo field for field. chatId must be present or !! throws. A null clientMsgNo,
     * messageId or senderUid becomes "".
     */
    constructor(buf: ByteBuf) : this(
        chatId = IProto.readString(buf)!!,
        chatType = ChatType.fromCode(buf.readByte()),
        clientMsgNo = IProto.readString(buf) ?: "",
        clientSeq = IProto.readVarInt(buf),
        messageId = IProto.readString(buf) ?: "",
        senderUid = IProto.readString(buf) ?: "",
        serverSeq = IProto.readVarInt(buf),
        timestamp = IProto.readVarInt(buf),
        flags = IProto.readVarInt(buf).toInt(),
    )

    fun writeTo(buf: ByteBuf) {
        IProto.writeString(buf, chatId)
        // chatType goes out as a single byte and comes back through ChatType.fromCode.
        buf.writeByte(chatType.code)
        IProto.writeString(buf, clientMsgNo)
        IProto.writeVarInt(buf, clientSeq)
        IProto.writeString(buf, messageId)
        IProto.writeString(buf, senderUid)
        IProto.writeVarInt(buf, serverSeq)
        IProto.writeVarInt(buf, timestamp)
        IProto.writeVarInt(buf, flags.toLong())
    }
}

/** A message on the wire: its header, then its body. The packet type is the body's. */
data class Message(val header: MessageHeader, val body: MessageBody) : IProto {
    /**
     * These shortcuts read through to the header, so a copy with a new header changes all of them.
     */
    val chatId: String get() = header.chatId
    val chatType: ChatType get() = header.chatType
    val clientMsgNo: String get() = header.clientMsgNo
    val clientSeq: Long get() = header.clientSeq
    val messageId: String get() = header.messageId
    val senderUid: String get() = header.senderUid
    val serverSeq: Long get() = header.serverSeq
    val timestamp: Long get() = header.timestamp
    val flags: Int get() = header.flags

    /**
     * Comes from the body, so a Message is sent under its body's packet type, for example IMAGE
     * for an ImageBody.
     */
    override val packetType: PacketType get() = body.packetType

    override fun writeTo(buf: ByteBuf) {
        header.writeTo(buf)
        body.writeTo(buf)
    }

    companion object {
        /**
         * A bit in MessageHeader.flags.
         */
        const val FLAG_EDITED = 1

        /**
         * The infix `and` binds tighter than `!=`, so this tests (flags and 1) != 0. For example,
         * flags 3 gives true and flags 2 gives false.
         */
        fun isEdited(flags: Int): Boolean = flags and FLAG_EDITED != 0

        /**
         * Reads the header before the body. forType throws IllegalArgumentException for a type
         * that has no message body, and the cast to MessageBody turns the star-typed creator's
         * result back into a body.
         */
        fun create(type: PacketType, buf: ByteBuf): Message =
            Message(MessageHeader(buf), MessageBodyCreator.forType(type).create(buf) as MessageBody)
    }
}

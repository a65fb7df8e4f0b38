/*
 * Pairs a protocol Message with local send state and upload progress, and exposes the message's
 * fields as read-only properties.
 */
package com.calvalix.tk.database

import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.protocol.PacketType
import com.calvalix.tk.protocol.payload.Message
import com.calvalix.tk.protocol.payload.MessageBody
import com.calvalix.tk.protocol.payload.MessageHeader

/**
 * Generated equals, hashCode and copy use only message, sendStatus and uploadProgress, because the
 * pass-through properties are declared in the body.
 */
data class LocalMessage(val message: Message, val sendStatus: SendStatus, val uploadProgress: Float) {
    /**
     * Each getter has no backing field and reads the wrapped message on every access.
     */
    val chatId: String
        get() = message.chatId
    val clientMsgNo: String
        get() = message.clientMsgNo
    val clientSeq: Long
        get() = message.clientSeq
    val messageId: String
        get() = message.messageId
    val senderUid: String
        get() = message.senderUid
    val chatType: ChatType
        get() = message.chatType
    val serverSeq: Long
        get() = message.serverSeq
    val timestamp: Long
        get() = message.timestamp
    val flags: Int
        get() = message.flags
    val packetType: PacketType
        get() = message.packetType
    val body: MessageBody
        get() = message.body
    val header: MessageHeader
        get() = message.header
}

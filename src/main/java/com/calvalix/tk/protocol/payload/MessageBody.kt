/*
 * Marks which protocol objects can be the body of a Message, and maps each message packet type to
 * the reader that decodes that kind of body. Message.create uses forType to pick the reader after
 * it has read the header.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.PacketType
import io.netty.buffer.ByteBuf

/** The content of a [Message]; its packetType tells which kind it is. */
interface MessageBody : IProto

/** Reads one kind of message body back. */
interface MessageBodyCreator<T : MessageBody> {
    /**
     * Reads the fields in the order the body's writeTo wrote them.
     */
    fun create(buf: ByteBuf): T

    companion object {
        /**
         * Each branch returns a body class's companion object, which is its creator. Any other
         * type, such as SENDACK, throws.
         */
        fun forType(type: PacketType): MessageBodyCreator<*> = when (type) {
            PacketType.TEXT -> TextBody
            PacketType.IMAGE -> ImageBody
            PacketType.VOICE -> VoiceBody
            PacketType.VIDEO -> VideoBody
            PacketType.FILE -> FileBody
            PacketType.LOCATION -> LocationBody
            PacketType.CARD -> CardBody
            PacketType.REPLY -> ReplyBody
            PacketType.RICH -> RichBody
            PacketType.REVOKE -> RevokeBody
            PacketType.EDIT -> EditBody
            PacketType.TYPING -> TypingBody
            else -> throw IllegalArgumentException("not a message body: $type")
        }
    }
}

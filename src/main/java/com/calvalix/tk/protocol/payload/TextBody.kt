/*
 * Holds a TEXT message body: the text plus the user ids it mentions. The ByteBuf constructor reads
 * the text and then the list, matching the order writeTo uses.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.PacketType

import io.netty.buffer.ByteBuf

class TextBody(
    val text: String,
    val mentionUids: List<String>
) : MessageBody {
    override val packetType = PacketType.TEXT

    constructor(buf: ByteBuf) : this(
        text = IProto.readString(buf)!!,
        mentionUids = IProto.readStringList(buf)
    )

    override fun writeTo(buf: ByteBuf) {
        IProto.writeString(buf, text)
        IProto.writeStringList(buf, mentionUids)
    }

    companion object : MessageBodyCreator<TextBody> {
        override fun create(buf: ByteBuf): TextBody {
            return TextBody(buf)
        }
    }
}

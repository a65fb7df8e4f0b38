/*
 * Converts a member-added event to and from a byte array with the shared string and varint codecs,
 * and encode and decode keep the same field order.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto
import io.netty.buffer.Unpooled

/**
 * Wire layout:
 * ```
 * chatId    : STRING
 * uid       : STRING
 * name      : STRING
 * avatarUrl : STRING (可选,空字符串=无)
 * role      : VARINT
 * ```
 */
data class MemberAddEvent(
    val chatId: String,
    val uid: String,
    val name: String,
    val avatarUrl: String,
    val role: Int,
) {
    fun encode(): ByteArray {
        val buf = Unpooled.buffer()
        try {
            IProto.writeString(buf, chatId)
            IProto.writeString(buf, uid)
            IProto.writeString(buf, name)
            IProto.writeString(buf, avatarUrl)
            IProto.writeVarInt(buf, role.toLong())
            // Copies the readable bytes out before the finally block releases the buffer, so the
            // returned array outlives it.
            return ByteArray(buf.readableBytes()).also { buf.readBytes(it) }
        } finally {
            buf.release()
        }
    }

    companion object {
        fun decode(data: ByteArray): MemberAddEvent {
            val buf = Unpooled.wrappedBuffer(data)
            // A missing avatarUrl becomes an empty string, while a missing chatId, uid or name
            // throws.
            return MemberAddEvent(
                chatId = IProto.readString(buf)!!,
                uid = IProto.readString(buf)!!,
                name = IProto.readString(buf)!!,
                avatarUrl = IProto.readString(buf) ?: "",
                role = IProto.readVarInt(buf).toInt(),
            )
        }
    }
}

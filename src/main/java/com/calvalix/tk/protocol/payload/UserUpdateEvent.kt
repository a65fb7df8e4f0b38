/*
 * Turns a user update into a standalone byte array and back. encode writes the uid, name, avatar
 * URL and timestamp in that order, and decode reads them back in the same order.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto

import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled

data class UserUpdateEvent(val uid: String, val name: String, val avatarUrl: String, val updatedAt: Long) {
    fun encode(): ByteArray {
        // This heap buffer is released in the finally block even when a write throws, after its
        // readable bytes have been copied out.
        val buf: ByteBuf = Unpooled.buffer()
        try {
            IProto.writeString(buf, uid)
            IProto.writeString(buf, name)
            IProto.writeString(buf, avatarUrl)
            IProto.writeVarInt(buf, updatedAt)
            val bytes = ByteArray(buf.readableBytes())
            buf.readBytes(bytes)
            return bytes
        } finally {
            buf.release()
        }
    }

    companion object {
        fun decode(data: ByteArray): UserUpdateEvent {
            val buf: ByteBuf = Unpooled.wrappedBuffer(data)
            return UserUpdateEvent(
                uid = IProto.readString(buf)!!,
                name = IProto.readString(buf)!!,
                avatarUrl = IProto.readString(buf) ?: "",
                updatedAt = IProto.readVarInt(buf)
            )
        }
    }
}

/*
 * Turns a contact-added event into a standalone byte array and back. It has no packet type and
 * writes uid, name, avatarUrl and remark with the IProto string codec in that order.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto

import io.netty.buffer.Unpooled

data class ContactAddEvent(
    val uid: String,
    val name: String,
    val avatarUrl: String,
    val remark: String
) {
    fun encode(): ByteArray {
        val buf = Unpooled.buffer()
        try {
            IProto.writeString(buf, uid)
            IProto.writeString(buf, name)
            IProto.writeString(buf, avatarUrl)
            IProto.writeString(buf, remark)
            // The bytes are copied into a new array before the finally block releases buf, so the
            // returned array does not depend on the released buffer.
            return ByteArray(buf.readableBytes()).also { buf.readBytes(it) }
        } finally {
            buf.release()
        }
    }

    companion object {
        fun decode(data: ByteArray): ContactAddEvent {
            val buf = Unpooled.wrappedBuffer(data)
            val uid = IProto.readString(buf)!!
            val name = IProto.readString(buf)!!
            // Only uid and name are required; a null avatarUrl or remark decodes as an empty
            // string.
            val avatarUrl = IProto.readString(buf) ?: ""
            val remark = IProto.readString(buf) ?: ""
            return ContactAddEvent(uid, name, avatarUrl, remark)
        }
    }
}

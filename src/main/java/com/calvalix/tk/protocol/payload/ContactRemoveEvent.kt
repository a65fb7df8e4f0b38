/*
 * Encodes the removed contact's uid as a single IProto string in a byte array, and decode reads
 * that one string back.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto

import io.netty.buffer.Unpooled

data class ContactRemoveEvent(
    val uid: String
) {
    fun encode(): ByteArray {
        val buf = Unpooled.buffer()
        try {
            IProto.writeString(buf, uid)
            return ByteArray(buf.readableBytes()).also { buf.readBytes(it) }
        } finally {
            buf.release()
        }
    }

    companion object {
        fun decode(data: ByteArray): ContactRemoveEvent {
            val buf = Unpooled.wrappedBuffer(data)
            // A null uid read throws NullPointerException through !!, and any bytes after the
            // string are not read.
            val uid = IProto.readString(buf)!!
            return ContactRemoveEvent(uid)
        }
    }
}

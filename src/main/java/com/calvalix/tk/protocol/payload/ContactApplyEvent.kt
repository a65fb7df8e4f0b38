/*
 * Encodes a contact application as a byte array of four strings: applyId, fromUid, fromName and
 * remark. decode reads them back in the same order.
 */
package com.calvalix.tk.protocol.payload

import com.calvalix.tk.protocol.IProto

import io.netty.buffer.Unpooled

data class ContactApplyEvent(
    val applyId: String,
    val fromUid: String,
    val fromName: String,
    val remark: String
) {
    fun encode(): ByteArray {
        val buf = Unpooled.buffer()
        try {
            IProto.writeString(buf, applyId)
            IProto.writeString(buf, fromUid)
            IProto.writeString(buf, fromName)
            IProto.writeString(buf, remark)
            // The readable bytes are copied out before finally releases buf, so the result does
            // not share the released buffer's storage.
            return ByteArray(buf.readableBytes()).also { buf.readBytes(it) }
        } finally {
            buf.release()
        }
    }

    companion object {
        fun decode(data: ByteArray): ContactApplyEvent {
            val buf = Unpooled.wrappedBuffer(data)
            val applyId = IProto.readString(buf)!!
            val fromUid = IProto.readString(buf)!!
            val fromName = IProto.readString(buf)!!
            // The first three strings throw through !! if read as null; only remark falls back to
            // an empty string.
            val remark = IProto.readString(buf) ?: ""
            return ContactApplyEvent(applyId, fromUid, fromName, remark)
        }
    }
}

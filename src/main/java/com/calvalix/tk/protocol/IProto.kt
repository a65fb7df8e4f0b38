/*
 * Defines the packet interface with its matching reader, plus the shared varint, byte-array and
 * string helpers that payloads use, so a writeTo and its creator must call them in the same order.
 */
package com.calvalix.tk.protocol

import io.netty.buffer.ByteBuf

/**
 * A packet of the binary protocol: its type and how it writes its payload.
 * Strings and byte arrays are written as a varint length + 1, 0 standing for null.
 */
interface IProto {
    val packetType: PacketType

    fun writeTo(buf: ByteBuf)

    companion object {
        fun writeVarInt(buf: ByteBuf, value: Long) {
            var v = value
            // Writes seven bits per byte, low bits first, with the top bit set while more follow;
            // e.g. 300 gives 0xAC 0x02, and a negative value takes ten bytes because ushr shifts
            // in zeros.
            while (v and 0x7FL.inv() != 0L) {
                buf.writeByte(((v and 0x7F) or 0x80).toInt())
                v = v ushr 7
            }
            buf.writeByte(v.toInt())
        }

        fun writeVarInt(buf: ByteBuf, value: Int) = writeVarInt(buf, value.toLong())

        fun readVarInt(buf: ByteBuf): Long {
            var result = 0L
            var shift = 0
            while (true) {
                val b = buf.readByte().toInt()
                result = result or ((b and 0x7F).toLong() shl shift)
                // A byte with a clear top bit ends the number.
                if (b and 0x80 == 0) return result
                shift += 7
            }
        }

        fun writeByteArray(buf: ByteBuf, bytes: ByteArray?) {
            if (bytes == null) {
                writeVarInt(buf, 0L)
                return
            }
            // The length is stored plus one, so an empty array writes 1 and stays apart from null
            // at 0; e.g. "ab" writes 3 and then its two bytes.
            writeVarInt(buf, bytes.size + 1L)
            buf.writeBytes(bytes)
        }

        fun readByteArray(buf: ByteBuf): ByteArray? {
            val len = readVarInt(buf).toInt()
            if (len == 0) return null
            return ByteArray(len - 1).also { buf.readBytes(it) }
        }

        fun writeString(buf: ByteBuf, value: String?) = writeByteArray(buf, value?.toByteArray(Charsets.UTF_8))

        fun readString(buf: ByteBuf): String? = readByteArray(buf)?.toString(Charsets.UTF_8)

        fun writeStringList(buf: ByteBuf, list: List<String>) {
            writeVarInt(buf, list.size.toLong())
            list.forEach { writeString(buf, it) }
        }

        fun readStringList(buf: ByteBuf): List<String> =
            List(readVarInt(buf).toInt()) { readString(buf) ?: "" }
    }
}

/** Reads one kind of packet back from its payload. */
interface IProtoCreator<T : IProto> {
    fun create(buf: ByteBuf): T
}

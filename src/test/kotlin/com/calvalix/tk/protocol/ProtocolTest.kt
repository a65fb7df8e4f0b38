/*
 * Checks the packet codec: IProto's string, varint and string-list helpers, and PacketType.encode
 * and decode over Netty buffers for ack, sync-event and message packets. roundTrip also asserts
 * that the decoder consumed every byte the encoder wrote, so a packet that is only partly read
 * fails even when its fields compare equal.
 */
package com.calvalix.tk.protocol

import com.calvalix.tk.protocol.payload.AckPayload
import com.calvalix.tk.protocol.payload.Message
import com.calvalix.tk.protocol.payload.MessageHeader
import com.calvalix.tk.protocol.payload.ReplyBody
import com.calvalix.tk.protocol.payload.SyncEventPacket
import com.calvalix.tk.protocol.payload.TextBody
import io.netty.buffer.Unpooled
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolTest {
    private fun roundTrip(proto: IProto): IProto? {
        val buf = Unpooled.buffer()
        PacketType.encode(proto, buf)
        return PacketType.decode(buf).also { assertEquals(0, buf.readableBytes()) }
    }

    @Test
    fun helpersKeepNullLongStringsAndBigVarints() {
        val buf = Unpooled.buffer()
        val long = "长".repeat(100)
        // Values are read back in write order from one buffer, so null and "" must come back as
        // distinct values.
        IProto.writeString(buf, null)
        IProto.writeString(buf, "")
        IProto.writeString(buf, long)
        // 300 does not fit in one byte, and 1_700_000_000_000 does not fit in an Int.
        IProto.writeVarInt(buf, 300L)
        IProto.writeVarInt(buf, 1_700_000_000_000L)
        IProto.writeStringList(buf, listOf("a", "b"))
        assertNull(IProto.readString(buf))
        assertEquals("", IProto.readString(buf))
        assertEquals(long, IProto.readString(buf))
        assertEquals(300L, IProto.readVarInt(buf))
        assertEquals(1_700_000_000_000L, IProto.readVarInt(buf))
        assertEquals(listOf("a", "b"), IProto.readStringList(buf))
    }

    @Test
    fun packetsReadBackWhatTheyWrote() {
        assertEquals(AckPayload(2, null, "too old"), roundTrip(AckPayload(2, null, "too old")))
        // payload is a ByteArray, whose equals compares identity, so this packet is checked field
        // by field with assertArrayEquals rather than as a whole.
        val sync = roundTrip(SyncEventPacket(7, 1, byteArrayOf(1, 2, 3))) as SyncEventPacket
        assertEquals(7L, sync.eventId)
        assertArrayEquals(byteArrayOf(1, 2, 3), sync.payload)
    }

    @Test
    fun messagesWithTextAndReplyBodies() {
        val header = MessageHeader("c1", ChatType.GROUP, "no1", 3, "m1", "u1", 42, 1_700_000_000_000, Message.FLAG_EDITED)
        val text = roundTrip(Message(header, TextBody("hi", listOf("u2")))) as Message
        assertEquals(header, text.header)
        assertEquals(PacketType.TEXT, text.packetType)
        assertEquals("hi", (text.body as TextBody).text)
        assertTrue(Message.isEdited(text.flags))
        // copy with flags 0 clears FLAG_EDITED, so isEdited must now be false.
        val reply = roundTrip(Message(header.copy(flags = 0), ReplyBody("yes", "m0", "u2", "Bob", 20))) as Message
        val body = reply.body as ReplyBody
        assertEquals(listOf("yes", "m0", "u2", "Bob"), listOf(body.text, body.replyToMsgId, body.replyToUid, body.replyToName))
        assertEquals(20, body.replyToType)
        assertFalse(Message.isEdited(reply.flags))
    }
}

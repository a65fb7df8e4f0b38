/*
 * Checks LocalCache for user "u1" against a fresh AppDatabase under Robolectric by writing rows
 * and reading them back. The first test follows one outgoing message from a pending insert through
 * the server ack to a local edit. The second test covers conversation ordering and draft expiry.
 * The third covers paging by serverSeq. Two helpers build conversation rows and numbered messages
 * so the expected values can be traced from the arguments.
 */
package com.calvalix.tk.database

import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.protocol.payload.Message
import com.calvalix.tk.protocol.payload.MessageHeader
import com.calvalix.tk.protocol.payload.ReplyBody
import com.calvalix.tk.protocol.payload.TextBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalCacheTest {
    private lateinit var cache: LocalCache

    @Before
    fun open() {
        AppDatabase.init(RuntimeEnvironment.getApplication())
        // Each test gets a new cache for "u1", which is closed afterwards.
        cache = LocalCache("u1")
    }

    @After
    fun close() = cache.close()

    /**
     * Builds a conversation row with the given id and time. The draft timestamp equals time when a
     * draft is given, and 0 when it is not.
     */
    private fun conversation(id: String, time: Long, pinned: Long = 0, draft: String = "") =
        Conversations(id, 1, id, "", "", time, 0, 20, 0, pinned, 0, draft, if (draft.isEmpty()) 0 else time, 0)

    /**
     * Builds message seq in c1 from u2: for seq 3, clientMsgNo "n3", messageId "id3", timestamp
     * 3000 and text "m3".
     */
    private fun text(seq: Long, text: String = "m$seq") =
        Message(MessageHeader("c1", ChatType.PERSONAL, "n$seq", messageId = "id$seq", senderUid = "u2", serverSeq = seq, timestamp = seq * 1000), TextBody(text, emptyList()))

    @Test
    fun rowsReadBackAsWritten() {
        cache.upsertUser("u2", "Bob", "/a.png", 5)
        cache.setLastEventId(42)
        cache.upsertConversation(conversation("c1", 10))
        val reply = Message(
            MessageHeader("c1", ChatType.PERSONAL, "local-1", senderUid = "u1", timestamp = 7000),
            ReplyBody("yes", "id1", "u2", "Bob", 20),
        )
        // The reply has no messageId or serverSeq yet, and inserting it as SENDING makes it the
        // one pending message in c1.
        cache.insertMessage(reply, SendStatus.SENDING, "Me")

        assertEquals(Users("u2", "Bob", "/a.png", 5), cache.getUser("u2"))
        assertEquals(42L, cache.getLastEventId())
        val pending = cache.getPendingMessages("c1").single()
        assertEquals("yes", (pending.body as ReplyBody).text)
        assertEquals("id1", (pending.body as ReplyBody).replyToMsgId)

        // The ack finds the row by clientMsgNo "local-1", assigns id9 and seq 9, and marks it
        // SENT. This takes it off the pending list and raises the maximum seq to 9.
        cache.updateMessageAck("local-1", "id9", 9)
        val sent = cache.getMessages("c1").single()
        assertEquals(SendStatus.SENT, sent.sendStatus)
        assertEquals(9L, sent.serverSeq)
        assertEquals(9L, cache.getMaxSeq("c1"))
        assertTrue(cache.getPendingMessages("c1").isEmpty())

        // The edit is looked up by the acked messageId. It replaces the text while keeping the
        // ReplyBody type, and it sets the edited flag.
        assertTrue(cache.applyEdit("c1", "id9", "yes!", 8000))
        val edited = cache.getMessages("c1").single()
        assertEquals("yes!", (edited.body as ReplyBody).text)
        assertTrue(Message.isEdited(edited.flags))
    }

    @Test
    fun conversationsArePinnedThenDraftThenNewest() {
        cache.upsertConversation(conversation("old", 100))
        cache.upsertConversation(conversation("new", 300))
        cache.upsertConversation(conversation("drafted", 50, draft = "hi"))
        cache.upsertConversation(conversation("pinned", 10))
        cache.setPinned("pinned", true)

        // Pinned conversations come first, then those with a draft, then the rest by time, newest
        // first.
        assertEquals(listOf("pinned", "drafted", "new", "old"), cache.getConversations().map { it.channel_id })

        cache.setDraft("drafted", "")
        cache.setPinned("pinned", false)
        // With no pin or draft left, time alone orders them: 300, 100, 50, 10.
        assertEquals(listOf("new", "old", "drafted", "pinned"), cache.getConversations().map { it.channel_id })

        // An expired draft is cleared and its conversation stays.
        cache.setDraft("old", "stale", updatedAt = 5)
        cache.db.queries.clearExpiredDrafts(6)
        assertEquals(listOf("new", "old", "drafted", "pinned"), cache.getConversations().map { it.channel_id })
        assertEquals("", cache.getConversation("old")!!.draft_text)
    }

    @Test
    fun pagesBeforeAndAfterASeq() {
        (1L..10L).forEach { cache.insertMessage(text(it), SendStatus.SENT) }
        cache.markLocalDeleted("id8")

        // The query takes seqs strictly below 10, newest first, and skips deleted 8, so a limit of
        // 3 gives 9, 7 and 6.
        assertEquals(listOf(9L, 7L, 6L), cache.getMessagesBeforeSeq("c1", 10, 3).map { it.serverSeq })
        // The query takes seqs strictly above 2 in ascending order, so a limit of 2 gives 3 and 4.
        assertEquals(listOf(3L, 4L), cache.getMessagesAfterSeq("c1", 2, 2).map { it.serverSeq })
        assertEquals("m4", (cache.getMessagesAfterSeq("c1", 3, 1).single().body as TextBody).text)
    }
}

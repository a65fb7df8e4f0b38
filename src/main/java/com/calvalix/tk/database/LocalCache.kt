/*
 * Wraps one user's SQLDelight database and converts its rows to app types and back. Messages go in
 * through insertMessage, which encodes the body with encodeBody and keeps the device-only hidden
 * flag. They come out through toLocalMessages and toLocalMessage, which rebuild the header from
 * the row and decode the body by its stored packet type with decodeBody. The conversation, user,
 * read-position and sync-state methods each forward to a single query. Every method goes through
 * q, so all of them need the database opened in the constructor and none may run after close.
 */
package com.calvalix.tk.database

import app.cash.sqldelight.db.QueryResult
import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.protocol.PacketType
import com.calvalix.tk.protocol.payload.FileBody
import com.calvalix.tk.protocol.payload.ImageBody
import com.calvalix.tk.protocol.payload.Message
import com.calvalix.tk.protocol.payload.MessageBody
import com.calvalix.tk.protocol.payload.MessageBodyCreator
import com.calvalix.tk.protocol.payload.MessageHeader
import com.calvalix.tk.protocol.payload.ReplyBody
import com.calvalix.tk.protocol.payload.TextBody
import com.calvalix.tk.protocol.payload.VideoBody
import com.calvalix.tk.protocol.payload.VoiceBody
import io.netty.buffer.Unpooled

/**
 * The per-user SQLite cache over [AppDatabase]: each method is one query of [DatabaseQueries].
 * Messages are kept as their body bytes (MessageBody.writeTo) under the body's packet type.
 */
class LocalCache(uid: String) {
    /**
     * Opened once per instance for the given uid; isLocalDeleted reaches its driver directly.
     */
    val db = AppDatabase(uid)
    /**
     * A getter, so each use reads db.queries again instead of holding its own reference.
     */
    private val q get() = db.queries

    // ---- sync state ----

    fun getLastEventId(): Long = q.selectSyncState(KEY_LAST_EVENT_ID).executeAsOneOrNull()?.toLongOrNull() ?: 0

    /**
     * Stored as a decimal string under KEY_LAST_EVENT_ID; getLastEventId parses it back and gives
     * 0 when it is missing or not a number, e.g. 1234 round-trips as "1234".
     */
    fun setLastEventId(eventId: Long) {
        q.upsertSyncState(KEY_LAST_EVENT_ID, eventId.toString())
    }

    // ---- users ----

    fun upsertUser(uid: String, name: String, avatarUrl: String, updatedAt: Long) {
        q.upsertUser(uid, name, avatarUrl, updatedAt)
    }

    /**
     * Null when the uid has no cached row; getUserName behaves the same way but returns only the
     * name.
     */
    fun getUser(uid: String): Users? = q.selectUser(uid).executeAsOneOrNull()

    fun getUserName(uid: String): String? = q.selectUserName(uid).executeAsOneOrNull()

    // ---- messages ----

    /**
     * Inserts or replaces the row of (chatId, clientMsgNo); a message without a server seq is kept with seq -1.
     * A message hidden on this device stays hidden when it is cached again (e.g. by a history page).
     */
    fun insertMessage(message: Message, status: SendStatus, senderName: String = "", uploadProgress: Double = 0.0) {
        // Read before the write because the row is written as a whole; the flag is then put back
        // below.
        val hidden = isLocalDeleted(message.chatId, message.clientMsgNo)
        // A serverSeq of 0 or below is stored as -1, so getMaxSeq coerces it to 0 and the
        // before-seq query, which needs seq above 0, skips such rows.
        q.insertMessage(
            message.chatId, message.clientMsgNo, message.serverSeq.takeIf { it > 0 } ?: -1, message.messageId,
            message.senderUid, senderName, message.packetType.code.toLong(), encodeBody(message.body),
            message.flags.toLong(), status.code.toLong(), uploadProgress, message.timestamp,
        )
        // Re-marked by messageId, not by the chat and client number the check used.
        if (hidden) q.markLocalDeleted(message.messageId)
    }

    /**
     * Raw SQL on the driver with two bound parameters; true only when a row exists and its column
     * is 1, so a missing row reads as not hidden.
     */
    private fun isLocalDeleted(chatId: String, clientMsgNo: String): Boolean = db.driver.executeQuery(
        null, "SELECT is_local_deleted FROM messages WHERE channel_id = ? AND client_msg_no = ?",
        { cursor -> QueryResult.Value(cursor.next().value && cursor.getLong(0) == 1L) }, 2,
    ) {
        bindString(0, chatId)
        bindString(1, clientMsgNo)
    }.value

    /** The server accepted the message: its id and seq, status SENT. */
    fun updateMessageAck(clientMsgNo: String, messageId: String, seq: Long) {
        // The query takes its key last, after messageId and seq, and finds the row by clientMsgNo
        // alone.
        q.updateMessageAck(messageId, seq, clientMsgNo)
    }

    fun updateSendStatus(clientMsgNo: String, status: SendStatus) {
        // Keyed by clientMsgNo only; the status is stored as its integer code.
        q.updateSendStatus(status.code.toLong(), clientMsgNo)
    }

    /** An edit: the cached text message gets the new text and the edited flag. False when it isn't cached. */
    fun applyEdit(chatId: String, messageId: String, newText: String, editedAt: Long): Boolean {
        // Loads every message of the chat, with no effective limit, and finds the row by messageId
        // in memory; no match returns false without writing.
        val row = q.selectAllMessages(chatId, Long.MAX_VALUE).executeAsList().find { it.message_id == messageId } ?: return false
        // The chat type passed here is never written back, since only the body and flags of the
        // result are used.
        val old = toLocalMessage(row, ChatType.PERSONAL)
        // A text keeps its mentions and a reply keeps its target; any other body kind returns
        // false and leaves the row as it is.
        val body = when (val b = old.body) {
            is TextBody -> TextBody(newText, b.mentionUids)
            is ReplyBody -> ReplyBody(newText, b.replyToMsgId, b.replyToUid, b.replyToName, b.replyToType)
            else -> return false
        }
        // OR keeps every other flag bit, and a second edit leaves the flag as it is.
        val header = old.header.copy(flags = old.flags or Message.FLAG_EDITED)
        // Rewrites the row with every other column copied from the old one, so seq, status,
        // progress, packet type and send time stay unchanged.
        q.insertMessage(
            row.channel_id, row.client_msg_no, row.seq, row.message_id, row.sender_uid, row.sender_name,
            row.packet_type, encodeBody(body), header.flags.toLong(), row.send_status, row.upload_progress, row.created_at,
        )
        return true
    }

    /** Hides the message on this device only. */
    fun markLocalDeleted(messageId: String) {
        // Keyed by messageId, unlike the send-status updates, which use clientMsgNo.
        q.markLocalDeleted(messageId)
    }

    /** The oldest [limit] messages of the chat, oldest first (unsent ones after the sent ones). */
    fun getMessages(chatId: String, limit: Long = 200): List<LocalMessage> =
        toLocalMessages(chatId, q.selectAllMessages(chatId, limit).executeAsList())

    /** Up to [limit] messages with 0 < seq < beforeSeq, nearest first (descending seq). */
    fun getMessagesBeforeSeq(chatId: String, beforeSeq: Long, limit: Long): List<LocalMessage> =
        toLocalMessages(chatId, q.selectMessagesBeforeSeq(chatId, beforeSeq, limit).executeAsList())

    /** Up to [limit] messages with seq > afterSeq, ascending. */
    fun getMessagesAfterSeq(chatId: String, afterSeq: Long, limit: Long): List<LocalMessage> =
        toLocalMessages(chatId, q.selectMessagesAfterSeq(chatId, afterSeq, limit).executeAsList())

    /** Messages still SENDING, oldest first. */
    fun getPendingMessages(chatId: String): List<LocalMessage> =
        toLocalMessages(chatId, q.selectPendingMessages(chatId).executeAsList())

    /** The highest seq cached for the chat, 0 when none. */
    fun getMaxSeq(chatId: String): Long = q.selectMaxSeq(chatId).executeAsOne().MAX?.coerceAtLeast(0) ?: 0

    // ---- read positions (the peer's read seq in a chat) ----

    fun getPeerReadSeq(chatId: String): Long = q.selectReadPosition(chatId).executeAsOneOrNull()?.read_seq ?: 0

    fun setPeerReadSeq(chatId: String, seq: Long) {
        // getPeerReadSeq reads this back and gives 0 for a chat that was never set.
        q.insertReadPosition(chatId, seq)
    }

    // ---- conversations ----

    /** Pinned first, then those with a draft, then newest last message. */
    fun getConversations(): List<Conversations> = q.selectAllConversations().executeAsList()

    /**
     * Null when the chat has no row; toLocalMessages then falls back to a personal chat.
     */
    fun getConversation(chatId: String): Conversations? = q.selectConversation(chatId).executeAsOneOrNull()

    /** Writes the whole row (pass the current pin/mute/draft/unread to keep them). */
    fun upsertConversation(c: Conversations) {
        // All fourteen columns come from c, so a field holding a stale value overwrites the stored
        // one.
        q.insertConversation(
            c.channel_id, c.channel_type, c.channel_name, c.avatar_url, c.last_message, c.last_message_time, c.last_seq,
            c.last_message_type, c.unread_count, c.is_pinned, c.is_muted, c.draft_text, c.draft_updated_at, c.version,
        )
    }

    fun updateLastMessage(chatId: String, text: String, time: Long, seq: Long) {
        // The query takes chatId last, after text, time and seq.
        q.updateLastMessage(text, time, seq, chatId)
    }

    fun setUnread(chatId: String, count: Long) {
        q.updateUnreadCount(count, chatId)
    }

    fun incrementUnread(chatId: String) {
        // The increment runs in SQL, so no count is read into Kotlin first.
        q.incrementUnread(chatId)
    }

    fun setPinned(chatId: String, pinned: Boolean) {
        // Booleans are stored as 1 and 0.
        q.updatePin(if (pinned) 1 else 0, chatId)
    }

    fun setMuted(chatId: String, muted: Boolean) {
        q.updateMute(if (muted) 1 else 0, chatId)
    }

    fun setDraft(chatId: String, text: String, updatedAt: Long = System.currentTimeMillis()) {
        // Clearing the draft with an empty string also stores 0 as its time; a non-empty draft
        // takes updatedAt, which defaults to now.
        q.updateDraft(text, if (text.isEmpty()) 0 else updatedAt, chatId)
    }

    fun deleteConversation(chatId: String) {
        q.deleteConversation(chatId)
    }

    /**
     * Closes the database; no method may be called after this, since all of them go through db.
     */
    fun close() = db.close()

    /** Rows of one chat back as messages; the chat type comes from the conversation row (personal when none). */
    private fun toLocalMessages(chatId: String, rows: List<Messages>): List<LocalMessage> {
        // One conversation lookup serves the whole batch; an unknown stored code also becomes
        // personal through ChatType.fromCode.
        val chatType = getConversation(chatId)?.let { ChatType.fromCode(it.channel_type.toInt()) } ?: ChatType.PERSONAL
        return rows.map { toLocalMessage(it, chatType) }
    }

    private fun toLocalMessage(row: Messages, chatType: ChatType): LocalMessage {
        // The header comes straight from the row, so an unsent message carries serverSeq -1 along
        // with its stored flags.
        val header = MessageHeader(
            chatId = row.channel_id, chatType = chatType, clientMsgNo = row.client_msg_no, messageId = row.message_id,
            senderUid = row.sender_uid, serverSeq = row.seq, timestamp = row.created_at, flags = row.flags.toInt(),
        )
        // The body is decoded by the stored packet type, the status is mapped from its code, and
        // progress is narrowed from Double to Float.
        return LocalMessage(Message(header, decodeBody(row.packet_type.toInt(), row.body)), SendStatus.fromCode(row.send_status.toInt()), row.upload_progress.toFloat())
    }

    companion object {
        private const val KEY_LAST_EVENT_ID = "last_event_id"

        fun encodeBody(body: MessageBody): ByteArray {
            // A growable heap buffer, released in finally even when writeTo throws.
            val buf = Unpooled.buffer()
            try {
                body.writeTo(buf)
                // Copies the written bytes into an array that stays valid after release; the
                // buffer was fresh, so the array holds exactly the body, e.g. a FileBody's url,
                // name and size.
                return ByteArray(buf.readableBytes()).also { buf.readBytes(it) }
            } finally {
                buf.release()
            }
        }

        /**
         * The code must be a known PacketType or !! throws; wrappedBuffer reads the array in place
         * without copying, and the creator's result is cast to MessageBody.
         */
        fun decodeBody(packetType: Int, bytes: ByteArray): MessageBody =
            MessageBodyCreator.forType(PacketType.fromCode(packetType)!!).create(Unpooled.wrappedBuffer(bytes)) as MessageBody

        /** The one-line text shown for a message in the conversation list. */
        fun previewOf(body: MessageBody): String = when (body) {
            is TextBody -> body.text
            is ReplyBody -> body.text
            is ImageBody -> "[图片]"
            is FileBody -> "[文件] ${body.fileName}"
            is VoiceBody -> "[语音]"
            is VideoBody -> "[视频]"
            else -> when (body.packetType) {
                // Bodies not matched above fall back to their packet type, so a revoke gets its
                // own label and anything else gets a generic one.
                PacketType.REVOKE -> "[撤回了一条消息]"
                else -> "[消息]"
            }
        }
    }
}

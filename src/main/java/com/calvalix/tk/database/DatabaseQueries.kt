/*
 * Typed reads and writes over seven SQLite tables (messages, conversations, contacts, channels,
 * read_positions, users, sync_state), all run through one SqlDriver. Each read comes in two forms:
 * a generic one taking a mapper lambda that receives the row's columns in SELECT order, and an
 * overload that passes the matching row class constructor as that mapper. Reads with parameters
 * build a private inner Query subclass that stores the arguments, binds them on every run and
 * listens on exactly one table. Reads without parameters use the library's Query factory with a
 * table list. Every write runs one statement and then calls notifyQueries with its table name, so
 * live queries on that table re-run.
 */
package com.calvalix.tk.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * The driver passed in is held by TransacterImpl and reached as `driver` by every method and inner
 * class below. Transactions also come from TransacterImpl, and a notifyQueries call made inside
 * one is held until the transaction commits.
 */
public class DatabaseQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column indexes 0 to 12 follow the SELECT list in SelectAllMessagesQuery. Each getter is forced
   * with !!, so a NULL in any column throws NullPointerException when that row is mapped. `value`
   * is bound as the LIMIT. Rows are sorted ascending, so the oldest rows are kept. In SQLite a
   * negative LIMIT means no limit.
   */
  public fun <T : Any> selectAllMessages(
    channel_id: String,
    value: Long,
    mapper: (
      channel_id: String,
      client_msg_no: String,
      seq: Long,
      message_id: String,
      sender_uid: String,
      sender_name: String,
      packet_type: Long,
      body: ByteArray,
      flags: Long,
      is_local_deleted: Long,
      send_status: Long,
      upload_progress: Double,
      created_at: Long,
    ) -> T,
  ): Query<T> = SelectAllMessagesQuery(channel_id, value) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getBytes(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getDouble(11)!!,
      cursor.getLong(12)!!
    )
  }

  /**
   * Passes the Messages constructor as the mapper. The lambda's first parameter is named
   * channel_id_ so that it does not shadow the method's own channel_id.
   */
  public fun selectAllMessages(channel_id: String, value_: Long): Query<Messages> = selectAllMessages(channel_id, value_) {
      channel_id_, client_msg_no, seq, message_id, sender_uid, sender_name, packet_type, body, flags, is_local_deleted, send_status, upload_progress, created_at ->
    Messages(
      channel_id_,
      client_msg_no,
      seq,
      message_id,
      sender_uid,
      sender_name,
      packet_type,
      body,
      flags,
      is_local_deleted,
      send_status,
      upload_progress,
      created_at
    )
  }

  /**
   * Returns rows with seq strictly greater than `seq`, in ascending seq order, capped at `value`
   * rows. Locally deleted rows are skipped. Example: seq = 10 and value = 3, with rows 9 through
   * 15 present, returns 11, 12, 13. A negative `seq` also lets rows with negative seq above it
   * through.
   */
  public fun <T : Any> selectMessagesAfterSeq(
    channel_id: String,
    seq: Long,
    value: Long,
    mapper: (
      channel_id: String,
      client_msg_no: String,
      seq: Long,
      message_id: String,
      sender_uid: String,
      sender_name: String,
      packet_type: Long,
      body: ByteArray,
      flags: Long,
      is_local_deleted: Long,
      send_status: Long,
      upload_progress: Double,
      created_at: Long,
    ) -> T,
  ): Query<T> = SelectMessagesAfterSeqQuery(channel_id, seq, value) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getBytes(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getDouble(11)!!,
      cursor.getLong(12)!!
    )
  }

  /**
   * The lambda renames seq to seq_ because the method already has a parameter named seq.
   */
  public fun selectMessagesAfterSeq(
    channel_id: String,
    seq: Long,
    value_: Long,
  ): Query<Messages> = selectMessagesAfterSeq(channel_id, seq, value_) {
      channel_id_, client_msg_no, seq_, message_id, sender_uid, sender_name, packet_type, body, flags, is_local_deleted, send_status, upload_progress, created_at ->
    Messages(
      channel_id_,
      client_msg_no,
      seq_,
      message_id,
      sender_uid,
      sender_name,
      packet_type,
      body,
      flags,
      is_local_deleted,
      send_status,
      upload_progress,
      created_at
    )
  }

  /**
   * Returns only rows with 0 < seq < `seq`, newest first, capped at `value` rows. Rows with seq 0
   * or below never appear here. Example: seq = 10 and value = 3, with rows 1 through 12 present,
   * returns 9, 8, 7 in that descending order.
   */
  public fun <T : Any> selectMessagesBeforeSeq(
    channel_id: String,
    seq: Long,
    value: Long,
    mapper: (
      channel_id: String,
      client_msg_no: String,
      seq: Long,
      message_id: String,
      sender_uid: String,
      sender_name: String,
      packet_type: Long,
      body: ByteArray,
      flags: Long,
      is_local_deleted: Long,
      send_status: Long,
      upload_progress: Double,
      created_at: Long,
    ) -> T,
  ): Query<T> = SelectMessagesBeforeSeqQuery(channel_id, seq, value) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getBytes(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getDouble(11)!!,
      cursor.getLong(12)!!
    )
  }

  /**
   * Same mapping as the other overloads. Results arrive in descending seq order because the SQL
   * sorts them that way.
   */
  public fun selectMessagesBeforeSeq(
    channel_id: String,
    seq: Long,
    value_: Long,
  ): Query<Messages> = selectMessagesBeforeSeq(channel_id, seq, value_) {
      channel_id_, client_msg_no, seq_, message_id, sender_uid, sender_name, packet_type, body, flags, is_local_deleted, send_status, upload_progress, created_at ->
    Messages(
      channel_id_,
      client_msg_no,
      seq_,
      message_id,
      sender_uid,
      sender_name,
      packet_type,
      body,
      flags,
      is_local_deleted,
      send_status,
      upload_progress,
      created_at
    )
  }

  /**
   * Selects rows with send_status = 0 in created_at order, with no LIMIT. It does not filter on
   * is_local_deleted, so a locally deleted row that is still unsent is returned. updateMessageAck
   * sets send_status to 1, which removes a row from this result.
   */
  public fun <T : Any> selectPendingMessages(
    channel_id: String,
    mapper: (
      channel_id: String,
      client_msg_no: String,
      seq: Long,
      message_id: String,
      sender_uid: String,
      sender_name: String,
      packet_type: Long,
      body: ByteArray,
      flags: Long,
      is_local_deleted: Long,
      send_status: Long,
      upload_progress: Double,
      created_at: Long,
    ) -> T,
  ): Query<T> = SelectPendingMessagesQuery(channel_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getBytes(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getDouble(11)!!,
      cursor.getLong(12)!!
    )
  }

  /**
   * Wraps each pending row in Messages. The columns are the same thirteen, in the same order, as
   * in the other message reads.
   */
  public fun selectPendingMessages(channel_id: String): Query<Messages> = selectPendingMessages(channel_id) {
      channel_id_, client_msg_no, seq, message_id, sender_uid, sender_name, packet_type, body, flags, is_local_deleted, send_status, upload_progress, created_at ->
    Messages(
      channel_id_,
      client_msg_no,
      seq,
      message_id,
      sender_uid,
      sender_name,
      packet_type,
      body,
      flags,
      is_local_deleted,
      send_status,
      upload_progress,
      created_at
    )
  }

  /**
   * MAX over zero matching rows gives NULL, so this mapper alone reads its column without !!, and
   * the lambda type is Long?. The value covers every row in the channel, including locally deleted
   * rows and rows with negative seq. Example: an empty channel gives null; a channel whose only
   * row has seq -1 gives -1.
   */
  public fun <T : Any> selectMaxSeq(channel_id: String, mapper: (MAX: Long?) -> T): Query<T> =
      SelectMaxSeqQuery(channel_id) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * Yields a SelectMaxSeq holding the nullable maximum. It always has one row, as explained at
   * SelectMaxSeqQuery.
   */
  public fun selectMaxSeq(channel_id: String): Query<SelectMaxSeq> = selectMaxSeq(channel_id) { MAX ->
    SelectMaxSeq(
      MAX
    )
  }

  /**
   * Listeners attach to the conversations table through the arrayOf("conversations") argument. The
   * sort puts pinned rows first, then rows with a non-empty draft_text, then newer
   * last_message_time. Example: A is pinned at time 100, B is unpinned with draft "x" at 50, C is
   * unpinned with no draft at 200; the result is A, B, C.
   */
  public fun <T : Any> selectAllConversations(mapper: (
    channel_id: String,
    channel_type: Long,
    channel_name: String,
    avatar_url: String,
    last_message: String,
    last_message_time: Long,
    last_seq: Long,
    last_message_type: Long,
    unread_count: Long,
    is_pinned: Long,
    is_muted: Long,
    draft_text: String,
    draft_updated_at: Long,
    version: Long,
  ) -> T): Query<T> = Query(2143007393, arrayOf("conversations"), driver, "Database.sq",
      "selectAllConversations",
      "SELECT conversations.channel_id, conversations.channel_type, conversations.channel_name, conversations.avatar_url, conversations.last_message, conversations.last_message_time, conversations.last_seq, conversations.last_message_type, conversations.unread_count, conversations.is_pinned, conversations.is_muted, conversations.draft_text, conversations.draft_updated_at, conversations.version FROM conversations ORDER BY is_pinned DESC, CASE WHEN draft_text != '' THEN 1 ELSE 0 END DESC, last_message_time DESC"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!
    )
  }

  /**
   * Maps each conversation row into Conversations. The fourteen columns are taken in the order
   * selected above.
   */
  public fun selectAllConversations(): Query<Conversations> = selectAllConversations { channel_id,
      channel_type, channel_name, avatar_url, last_message, last_message_time, last_seq,
      last_message_type, unread_count, is_pinned, is_muted, draft_text, draft_updated_at, version ->
    Conversations(
      channel_id,
      channel_type,
      channel_name,
      avatar_url,
      last_message,
      last_message_time,
      last_seq,
      last_message_type,
      unread_count,
      is_pinned,
      is_muted,
      draft_text,
      draft_updated_at,
      version
    )
  }

  /**
   * Looks up one conversation by channel_id. The Query has no rows when that channel has no
   * conversation, so a caller needing exactly one row must handle the empty case.
   */
  public fun <T : Any> selectConversation(channel_id: String, mapper: (
    channel_id: String,
    channel_type: Long,
    channel_name: String,
    avatar_url: String,
    last_message: String,
    last_message_time: Long,
    last_seq: Long,
    last_message_type: Long,
    unread_count: Long,
    is_pinned: Long,
    is_muted: Long,
    draft_text: String,
    draft_updated_at: Long,
    version: Long,
  ) -> T): Query<T> = SelectConversationQuery(channel_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!
    )
  }

  /**
   * channel_id_ avoids shadowing the method parameter. Otherwise this is a direct mapping into
   * Conversations.
   */
  public fun selectConversation(channel_id: String): Query<Conversations> = selectConversation(channel_id) { channel_id_,
      channel_type, channel_name, avatar_url, last_message, last_message_time, last_seq,
      last_message_type, unread_count, is_pinned, is_muted, draft_text, draft_updated_at, version ->
    Conversations(
      channel_id_,
      channel_type,
      channel_name,
      avatar_url,
      last_message,
      last_message_time,
      last_seq,
      last_message_type,
      unread_count,
      is_pinned,
      is_muted,
      draft_text,
      draft_updated_at,
      version
    )
  }

  /**
   * Lists only rows whose is_friend is exactly 1, sorted by name ascending. is_blacklisted is not
   * filtered, so a blacklisted friend still appears. selectContact, by contrast, returns any
   * contact by uid whatever its is_friend value.
   */
  public fun <T : Any> selectAllContacts(mapper: (
    uid: String,
    name: String,
    avatar_url: String,
    remark: String,
    is_friend: Long,
    is_blacklisted: Long,
    updated_at: Long,
  ) -> T): Query<T> = Query(-624168094, arrayOf("contacts"), driver, "Database.sq",
      "selectAllContacts",
      "SELECT contacts.uid, contacts.name, contacts.avatar_url, contacts.remark, contacts.is_friend, contacts.is_blacklisted, contacts.updated_at FROM contacts WHERE is_friend = 1 ORDER BY name ASC"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  /**
   * Builds a Contacts object for each friend row, with the seven columns in order.
   */
  public fun selectAllContacts(): Query<Contacts> = selectAllContacts { uid, name, avatar_url, remark,
      is_friend, is_blacklisted, updated_at ->
    Contacts(
      uid,
      name,
      avatar_url,
      remark,
      is_friend,
      is_blacklisted,
      updated_at
    )
  }

  /**
   * Applies no is_friend filter, so it finds non-friends that selectAllContacts leaves out. It has
   * no rows for an unknown uid.
   */
  public fun <T : Any> selectContact(uid: String, mapper: (
    uid: String,
    name: String,
    avatar_url: String,
    remark: String,
    is_friend: Long,
    is_blacklisted: Long,
    updated_at: Long,
  ) -> T): Query<T> = SelectContactQuery(uid) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  /**
   * uid_ avoids shadowing the uid parameter.
   */
  public fun selectContact(uid: String): Query<Contacts> = selectContact(uid) { uid_, name, avatar_url,
      remark, is_friend, is_blacklisted, updated_at ->
    Contacts(
      uid_,
      name,
      avatar_url,
      remark,
      is_friend,
      is_blacklisted,
      updated_at
    )
  }

  /**
   * Sorts channels by updated_at, newest first. The Query listens only on the channels table.
   */
  public fun <T : Any> selectAllChannels(mapper: (
    channel_id: String,
    channel_type: Long,
    name: String,
    avatar_url: String,
    owner_uid: String,
    member_count: Long,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = Query(1375909599, arrayOf("channels"), driver, "Database.sq",
      "selectAllChannels",
      "SELECT channels.channel_id, channels.channel_type, channels.name, channels.avatar_url, channels.owner_uid, channels.member_count, channels.created_at, channels.updated_at FROM channels ORDER BY updated_at DESC"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * Maps each channel row into Channels.
   */
  public fun selectAllChannels(): Query<Channels> = selectAllChannels { channel_id, channel_type, name,
      avatar_url, owner_uid, member_count, created_at, updated_at ->
    Channels(
      channel_id,
      channel_type,
      name,
      avatar_url,
      owner_uid,
      member_count,
      created_at,
      updated_at
    )
  }

  /**
   * Finds one channel by channel_id. It yields nothing if insertChannel never stored that id or
   * deleteChannel removed it.
   */
  public fun <T : Any> selectChannel(channel_id: String, mapper: (
    channel_id: String,
    channel_type: Long,
    name: String,
    avatar_url: String,
    owner_uid: String,
    member_count: Long,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = SelectChannelQuery(channel_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * Mapping into Channels, with channel_id_ renamed to avoid shadowing.
   */
  public fun selectChannel(channel_id: String): Query<Channels> = selectChannel(channel_id) { channel_id_,
      channel_type, name, avatar_url, owner_uid, member_count, created_at, updated_at ->
    Channels(
      channel_id_,
      channel_type,
      name,
      avatar_url,
      owner_uid,
      member_count,
      created_at,
      updated_at
    )
  }

  /**
   * Reads the stored read_seq for a channel. It has no row until insertReadPosition has run for
   * that channel.
   */
  public fun <T : Any> selectReadPosition(channel_id: String, mapper: (channel_id: String,
      read_seq: Long) -> T): Query<T> = SelectReadPositionQuery(channel_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  /**
   * Wraps the two columns in Read_positions.
   */
  public fun selectReadPosition(channel_id: String): Query<Read_positions> = selectReadPosition(channel_id) { channel_id_,
      read_seq ->
    Read_positions(
      channel_id_,
      read_seq
    )
  }

  /**
   * Reads the four users columns for one uid. upsertUser is the only writer shown.
   */
  public fun <T : Any> selectUser(uid: String, mapper: (
    uid: String,
    name: String,
    avatar_url: String,
    updated_at: Long,
  ) -> T): Query<T> = SelectUserQuery(uid) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!
    )
  }

  /**
   * Maps into Users. uid_ avoids shadowing the parameter.
   */
  public fun selectUser(uid: String): Query<Users> = selectUser(uid) { uid_, name, avatar_url, updated_at ->
    Users(
      uid_,
      name,
      avatar_url,
      updated_at
    )
  }

  /**
   * Returns only the name column, forced with !!. A NULL name throws when mapped, and an unknown
   * uid gives an empty result.
   */
  public fun selectUserName(uid: String): Query<String> = SelectUserNameQuery(uid) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Reads a value from the key/value sync_state table that upsertSyncState writes. The !! means a
   * NULL value throws.
   */
  public fun selectSyncState(key: String): Query<String> = SelectSyncStateQuery(key) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * INSERT OR REPLACE deletes any row that conflicts on a unique key and then inserts the new one.
   * is_local_deleted is not in the column list, so the inserted row takes that column's default,
   * even when it replaces a row that had been marked deleted. The QueryResult carries the affected
   * row count.
   */
  public fun insertMessage(
    channel_id: String,
    client_msg_no: String,
    seq: Long,
    message_id: String,
    sender_uid: String,
    sender_name: String,
    packet_type: Long,
    body: ByteArray,
    flags: Long,
    send_status: Long,
    upload_progress: Double,
    created_at: Long,
  ): QueryResult<Long> {
    // The parameter count of 12 must equal the number of placeholders and of bind calls. Adding a
    // column means changing all three together.
    val result = driver.execute(942420216, """
        |INSERT OR REPLACE INTO messages(channel_id, client_msg_no, seq, message_id, sender_uid, sender_name, packet_type, body, flags, send_status, upload_progress, created_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 12) {
          // Binder indexes are zero-based and follow the placeholder order of the column list, not
          // the Kotlin parameter order.
          bindString(0, channel_id)
          bindString(1, client_msg_no)
          bindLong(2, seq)
          bindString(3, message_id)
          bindString(4, sender_uid)
          bindString(5, sender_name)
          bindLong(6, packet_type)
          bindBytes(7, body)
          bindLong(8, flags)
          bindLong(9, send_status)
          bindDouble(10, upload_progress)
          bindLong(11, created_at)
        }
    // Notifying after the statement runs lets messages listeners re-query and see the new row. The
    // same happens after every write below.
    notifyQueries(942420216) { emit ->
      emit("messages")
    }
    return result
  }

  /**
   * Matches on client_msg_no and sets the server message_id and seq, send_status 1 and
   * upload_progress 1.0. Example: a pending row with seq -1 and client "c1", acked with ("m9", 42,
   * "c1"), leaves selectPendingMessages. If it is not locally deleted, it now appears in
   * selectMessagesBeforeSeq(ch, 43, n), which requires seq > 0. If no row has that client_msg_no,
   * nothing changes and the count is 0.
   */
  public fun updateMessageAck(
    message_id: String,
    seq: Long,
    client_msg_no: String,
  ): QueryResult<Long> {
    // Placeholder order is message_id, seq, client_msg_no, and the binds below follow that order.
    val result = driver.execute(-2062111103, """
        |UPDATE messages SET message_id = ?, seq = ?, send_status = 1, upload_progress = 1.0 WHERE client_msg_no = ?
        """.trimMargin(), 3) {
          bindString(0, message_id)
          bindLong(1, seq)
          bindString(2, client_msg_no)
        }
    notifyQueries(-2062111103) { emit ->
      emit("messages")
    }
    return result
  }

  /**
   * Sets send_status for any value. Setting it back to 0 makes the row show up in
   * selectPendingMessages again.
   */
  public fun updateSendStatus(send_status: Long, client_msg_no: String): QueryResult<Long> {
    val result = driver.execute(113132825,
        """UPDATE messages SET send_status = ? WHERE client_msg_no = ?""", 2) {
          bindLong(0, send_status)
          bindString(1, client_msg_no)
        }
    notifyQueries(113132825) { emit ->
      emit("messages")
    }
    return result
  }

  /**
   * Changes only upload_progress. Each call still notifies every live messages query, so frequent
   * progress updates cause frequent re-queries.
   */
  public fun updateUploadProgress(upload_progress: Double, client_msg_no: String):
      QueryResult<Long> {
    val result = driver.execute(1552763725,
        """UPDATE messages SET upload_progress = ? WHERE client_msg_no = ?""", 2) {
          bindDouble(0, upload_progress)
          bindString(1, client_msg_no)
        }
    notifyQueries(1552763725) { emit ->
      emit("messages")
    }
    return result
  }

  /**
   * Rewrites body by client_msg_no. updateMessagePayload below writes the same column but matches
   * on message_id, which updateMessageAck may change.
   */
  public fun updateMessageBody(body: ByteArray, client_msg_no: String): QueryResult<Long> {
    val result = driver.execute(499106474,
        """UPDATE messages SET body = ? WHERE client_msg_no = ?""", 2) {
          bindBytes(0, body)
          bindString(1, client_msg_no)
        }
    notifyQueries(499106474) { emit ->
      emit("messages")
    }
    return result
  }

  /**
   * Removes the row outright. Unlike markLocalDeleted, the row also disappears from
   * selectPendingMessages and from selectMaxSeq.
   */
  public fun deleteMessageByMessageId(message_id: String): QueryResult<Long> {
    val result = driver.execute(2140241733,
        """DELETE FROM messages WHERE message_id = ?""", 1) {
          bindString(0, message_id)
        }
    notifyQueries(2140241733) { emit ->
      emit("messages")
    }
    return result
  }

  /**
   * Keeps the row but sets is_local_deleted = 1. That hides it from the three paged message reads.
   * It stays visible to selectPendingMessages and still counts in selectMaxSeq.
   */
  public fun markLocalDeleted(message_id: String): QueryResult<Long> {
    val result = driver.execute(-1543214223,
        """UPDATE messages SET is_local_deleted = 1 WHERE message_id = ?""", 1) {
          bindString(0, message_id)
        }
    notifyQueries(-1543214223) { emit ->
      emit("messages")
    }
    return result
  }

  /**
   * Matches on message_id, so every row sharing that message_id gets the new body.
   */
  public fun updateMessagePayload(body: ByteArray, message_id: String): QueryResult<Long> {
    val result = driver.execute(-1137353850,
        """UPDATE messages SET body = ? WHERE message_id = ?""", 2) {
          bindBytes(0, body)
          bindString(1, message_id)
        }
    notifyQueries(-1137353850) { emit ->
      emit("messages")
    }
    return result
  }

  /**
   * Supplies all fourteen columns, so a replacing insert defaults nothing. It overwrites pin,
   * mute, draft and unread state with the values passed.
   */
  public fun insertConversation(
    channel_id: String,
    channel_type: Long,
    channel_name: String,
    avatar_url: String,
    last_message: String,
    last_message_time: Long,
    last_seq: Long,
    last_message_type: Long,
    unread_count: Long,
    is_pinned: Long,
    is_muted: Long,
    draft_text: String,
    draft_updated_at: Long,
    version: Long,
  ): QueryResult<Long> {
    val result = driver.execute(291150386, """
        |INSERT OR REPLACE INTO conversations(channel_id, channel_type, channel_name, avatar_url, last_message, last_message_time, last_seq, last_message_type, unread_count, is_pinned, is_muted, draft_text, draft_updated_at, version)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 14) {
          bindString(0, channel_id)
          bindLong(1, channel_type)
          bindString(2, channel_name)
          bindString(3, avatar_url)
          bindString(4, last_message)
          bindLong(5, last_message_time)
          bindLong(6, last_seq)
          bindLong(7, last_message_type)
          bindLong(8, unread_count)
          bindLong(9, is_pinned)
          bindLong(10, is_muted)
          bindString(11, draft_text)
          bindLong(12, draft_updated_at)
          bindLong(13, version)
        }
    notifyQueries(291150386) { emit ->
      emit("conversations")
    }
    return result
  }

  /**
   * Updates last_message, last_message_time and last_seq only. last_message_type and unread_count
   * are left unchanged.
   */
  public fun updateLastMessage(
    last_message: String,
    last_message_time: Long,
    last_seq: Long,
    channel_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-83132174, """
        |UPDATE conversations SET last_message = ?, last_message_time = ?, last_seq = ? WHERE channel_id = ?
        """.trimMargin(), 4) {
          bindString(0, last_message)
          bindLong(1, last_message_time)
          bindLong(2, last_seq)
          bindString(3, channel_id)
        }
    notifyQueries(-83132174) { emit ->
      emit("conversations")
    }
    return result
  }

  /**
   * Writes an absolute count, whereas incrementUnread adds one inside SQL. Example: setting 0
   * after the user reads a channel.
   */
  public fun updateUnreadCount(unread_count: Long, channel_id: String): QueryResult<Long> {
    val result = driver.execute(301748993,
        """UPDATE conversations SET unread_count = ? WHERE channel_id = ?""", 2) {
          bindLong(0, unread_count)
          bindString(1, channel_id)
        }
    notifyQueries(301748993) { emit ->
      emit("conversations")
    }
    return result
  }

  /**
   * is_pinned drives the first sort key in selectAllConversations. Only the exact value 1 exempts
   * a channel's messages in deleteExpiredMessages.
   */
  public fun updatePin(is_pinned: Long, channel_id: String): QueryResult<Long> {
    val result = driver.execute(-623439114,
        """UPDATE conversations SET is_pinned = ? WHERE channel_id = ?""", 2) {
          bindLong(0, is_pinned)
          bindString(1, channel_id)
        }
    notifyQueries(-623439114) { emit ->
      emit("conversations")
    }
    return result
  }

  /**
   * Changes is_muted only. No query shown here filters or sorts on it.
   */
  public fun updateMute(is_muted: Long, channel_id: String): QueryResult<Long> {
    val result = driver.execute(-2146820904,
        """UPDATE conversations SET is_muted = ? WHERE channel_id = ?""", 2) {
          bindLong(0, is_muted)
          bindString(1, channel_id)
        }
    notifyQueries(-2146820904) { emit ->
      emit("conversations")
    }
    return result
  }

  /**
   * Setting draft_text to '' moves the row out of the draft group in the conversation sort.
   * clearExpiredDrafts compares its cutoff against draft_updated_at.
   */
  public fun updateDraft(
    draft_text: String,
    draft_updated_at: Long,
    channel_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-2135357758, """
        |UPDATE conversations SET draft_text = ?, draft_updated_at = ? WHERE channel_id = ?
        """.trimMargin(), 3) {
          bindString(0, draft_text)
          bindLong(1, draft_updated_at)
          bindString(2, channel_id)
        }
    notifyQueries(-2135357758) { emit ->
      emit("conversations")
    }
    return result
  }

  /**
   * The increment happens in SQL, so no read-then-write happens in Kotlin. Example: unread_count 3
   * becomes 4. A channel with no conversation row is left alone and the count is 0.
   */
  public fun incrementUnread(channel_id: String): QueryResult<Long> {
    val result = driver.execute(-1411401880,
        """UPDATE conversations SET unread_count = unread_count + 1 WHERE channel_id = ?""", 1) {
          bindString(0, channel_id)
        }
    notifyQueries(-1411401880) { emit ->
      emit("conversations")
    }
    return result
  }

  /**
   * Removes only the conversation row and notifies only conversations listeners. The channel's
   * messages stay, and since the channel is no longer pinned, deleteExpiredMessages can now remove
   * them.
   */
  public fun deleteConversation(channel_id: String): QueryResult<Long> {
    val result = driver.execute(60391972,
        """DELETE FROM conversations WHERE channel_id = ?""", 1) {
          bindString(0, channel_id)
        }
    notifyQueries(60391972) { emit ->
      emit("conversations")
    }
    return result
  }

  /**
   * Replaces the whole contact row. A friend later stored with is_friend 0 drops out of
   * selectAllContacts.
   */
  public fun insertContact(
    uid: String,
    name: String,
    avatar_url: String,
    remark: String,
    is_friend: Long,
    is_blacklisted: Long,
    updated_at: Long,
  ): QueryResult<Long> {
    val result = driver.execute(939021585, """
        |INSERT OR REPLACE INTO contacts(uid, name, avatar_url, remark, is_friend, is_blacklisted, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, uid)
          bindString(1, name)
          bindString(2, avatar_url)
          bindString(3, remark)
          bindLong(4, is_friend)
          bindLong(5, is_blacklisted)
          bindLong(6, updated_at)
        }
    notifyQueries(939021585) { emit ->
      emit("contacts")
    }
    return result
  }

  /**
   * Deletes by uid, notifying contacts listeners only.
   */
  public fun deleteContact(uid: String): QueryResult<Long> {
    val result = driver.execute(1245756895, """DELETE FROM contacts WHERE uid = ?""", 1) {
          bindString(0, uid)
        }
    notifyQueries(1245756895) { emit ->
      emit("contacts")
    }
    return result
  }

  /**
   * Writes all eight channel columns. A replacing insert overwrites created_at with the value
   * passed.
   */
  public fun insertChannel(
    channel_id: String,
    channel_type: Long,
    name: String,
    avatar_url: String,
    owner_uid: String,
    member_count: Long,
    created_at: Long,
    updated_at: Long,
  ): QueryResult<Long> {
    val result = driver.execute(726445556, """
        |INSERT OR REPLACE INTO channels(channel_id, channel_type, name, avatar_url, owner_uid, member_count, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, channel_id)
          bindLong(1, channel_type)
          bindString(2, name)
          bindString(3, avatar_url)
          bindString(4, owner_uid)
          bindLong(5, member_count)
          bindLong(6, created_at)
          bindLong(7, updated_at)
        }
    notifyQueries(726445556) { emit ->
      emit("channels")
    }
    return result
  }

  /**
   * Removes only the channels row. Conversations and messages for that channel_id are untouched.
   */
  public fun deleteChannel(channel_id: String): QueryResult<Long> {
    val result = driver.execute(1033180866, """DELETE FROM channels WHERE channel_id = ?""", 1) {
          bindString(0, channel_id)
        }
    notifyQueries(1033180866) { emit ->
      emit("channels")
    }
    return result
  }

  /**
   * Creates the row or overwrites it. updateReadSeq below cannot create one, so this must run
   * first for a new channel.
   */
  public fun insertReadPosition(channel_id: String, read_seq: Long): QueryResult<Long> {
    val result = driver.execute(-1148248434,
        """INSERT OR REPLACE INTO read_positions(channel_id, read_seq) VALUES (?, ?)""", 2) {
          bindString(0, channel_id)
          bindLong(1, read_seq)
        }
    notifyQueries(-1148248434) { emit ->
      emit("read_positions")
    }
    return result
  }

  /**
   * Updates an existing row only. For a channel with no row, nothing is written and the count is
   * 0.
   */
  public fun updateReadSeq(read_seq: Long, channel_id: String): QueryResult<Long> {
    val result = driver.execute(83444682,
        """UPDATE read_positions SET read_seq = ? WHERE channel_id = ?""", 2) {
          bindLong(0, read_seq)
          bindString(1, channel_id)
        }
    notifyQueries(83444682) { emit ->
      emit("read_positions")
    }
    return result
  }

  /**
   * Deletes messages older than the cutoff unless their channel has a conversation with is_pinned
   * = 1. Example with cutoff 1000: a message at 900 in an unpinned channel is deleted, one at 900
   * in a pinned channel stays, and one at exactly 1000 stays. A message whose channel has no
   * conversation row is deleted. Only messages listeners are notified.
   */
  public fun deleteExpiredMessages(created_at: Long): QueryResult<Long> {
    val result = driver.execute(1417839184, """
        |DELETE FROM messages
        |WHERE created_at < ?
        |  AND channel_id NOT IN (SELECT channel_id FROM conversations WHERE is_pinned = 1)
        """.trimMargin(), 1) {
          bindLong(0, created_at)
        }
    notifyQueries(1417839184) { emit ->
      emit("messages")
    }
    return result
  }

  /**
   * Clears the draft text only; the rest of the conversation row stays. draft_updated_at > 0 spares
   * rows that never had a draft time. With a cutoff of 1000, a row with draft "hi" at 500 loses its
   * draft, while one at 0 or 1500 keeps it.
   */
  public fun clearExpiredDrafts(draft_updated_at: Long): QueryResult<Long> {
    val result = driver.execute(795636096, """
        |UPDATE conversations SET draft_text = '' WHERE draft_text != '' AND draft_updated_at > 0 AND draft_updated_at < ?
        """.trimMargin(), 1) {
          bindLong(0, draft_updated_at)
        }
    // Only draft_text is cleared; draft_updated_at keeps its old value. The row no longer passes
    // the draft_text != '' test, so later runs leave it alone.
    notifyQueries(795636096) { emit ->
      emit("conversations")
    }
    return result
  }

  /**
   * Replaces the users row for uid. Both SelectUserQuery and SelectUserNameQuery listen on users,
   * so both re-run.
   */
  public fun upsertUser(
    uid: String,
    name: String,
    avatar_url: String,
    updated_at: Long,
  ): QueryResult<Long> {
    val result = driver.execute(1732375536,
        """INSERT OR REPLACE INTO users(uid, name, avatar_url, updated_at) VALUES (?, ?, ?, ?)""",
        4) {
          bindString(0, uid)
          bindString(1, name)
          bindString(2, avatar_url)
          bindLong(3, updated_at)
        }
    notifyQueries(1732375536) { emit ->
      emit("users")
    }
    return result
  }

  /**
   * Sets one key in sync_state, creating it if absent. selectSyncState reads it back.
   */
  public fun upsertSyncState(key: String, value_: String): QueryResult<Long> {
    val result = driver.execute(1250847153,
        """INSERT OR REPLACE INTO sync_state(key, value) VALUES (?, ?)""", 2) {
          bindString(0, key)
          bindString(1, value_)
        }
    notifyQueries(1250847153) { emit ->
      emit("sync_state")
    }
    return result
  }

  /**
   * Inner, so it uses the enclosing driver. It stores channel_id and value, which execute binds on
   * every run.
   */
  private inner class SelectAllMessagesQuery<out T : Any>(
    public val channel_id: String,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers only on "messages", matching the table name every message write emits. Writes to
     * other tables never wake this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("messages", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("messages", listener = listener)
    }

    /**
     * The composite sort key puts rows with negative seq among the others by created_at. Example:
     * rows with seq 5 and seq 7, plus one with seq -1 and created_at 6, sort by keys 5, 6, 7, so
     * the unsent row lands between them.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-518810533, """
    |SELECT messages.channel_id, messages.client_msg_no, messages.seq, messages.message_id, messages.sender_uid, messages.sender_name, messages.packet_type, messages.body, messages.flags, messages.is_local_deleted, messages.send_status, messages.upload_progress, messages.created_at FROM messages WHERE channel_id = ? AND is_local_deleted = 0
    |ORDER BY CASE WHEN seq < 0 THEN created_at ELSE seq END ASC LIMIT ?
    """.trimMargin(), mapper, 2) {
      bindString(0, channel_id)
      bindLong(1, value)
    }

    override fun toString(): String = "Database.sq:selectAllMessages"
  }

  private inner class SelectMessagesAfterSeqQuery<out T : Any>(
    public val channel_id: String,
    public val seq: Long,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("messages", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("messages", listener = listener)
    }

    /**
     * The strict seq > ? comparison leaves out the anchor row itself. Re-running after a
     * notification binds the same stored channel_id, seq and value.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1978356929,
        """SELECT messages.channel_id, messages.client_msg_no, messages.seq, messages.message_id, messages.sender_uid, messages.sender_name, messages.packet_type, messages.body, messages.flags, messages.is_local_deleted, messages.send_status, messages.upload_progress, messages.created_at FROM messages WHERE channel_id = ? AND seq > ? AND is_local_deleted = 0 ORDER BY seq ASC LIMIT ?""",
            mapper, 3) {
      bindString(0, channel_id)
      bindLong(1, seq)
      bindLong(2, value)
    }

    override fun toString(): String = "Database.sq:selectMessagesAfterSeq"
  }

  private inner class SelectMessagesBeforeSeqQuery<out T : Any>(
    public val channel_id: String,
    public val seq: Long,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("messages", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("messages", listener = listener)
    }

    /**
     * The seq > 0 clause drops rows whose seq is zero or negative, whatever anchor is passed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1604081598,
        """SELECT messages.channel_id, messages.client_msg_no, messages.seq, messages.message_id, messages.sender_uid, messages.sender_name, messages.packet_type, messages.body, messages.flags, messages.is_local_deleted, messages.send_status, messages.upload_progress, messages.created_at FROM messages WHERE channel_id = ? AND seq > 0 AND seq < ? AND is_local_deleted = 0 ORDER BY seq DESC LIMIT ?""",
            mapper, 3) {
      bindString(0, channel_id)
      bindLong(1, seq)
      bindLong(2, value)
    }

    override fun toString(): String = "Database.sq:selectMessagesBeforeSeq"
  }

  private inner class SelectPendingMessagesQuery<out T : Any>(
    public val channel_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("messages", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("messages", listener = listener)
    }

    /**
     * This query has no LIMIT and no is_local_deleted filter, unlike the other message selects.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(445544273,
        """SELECT messages.channel_id, messages.client_msg_no, messages.seq, messages.message_id, messages.sender_uid, messages.sender_name, messages.packet_type, messages.body, messages.flags, messages.is_local_deleted, messages.send_status, messages.upload_progress, messages.created_at FROM messages WHERE channel_id = ? AND send_status = 0 ORDER BY created_at ASC""",
            mapper, 1) {
      bindString(0, channel_id)
    }

    override fun toString(): String = "Database.sq:selectPendingMessages"
  }

  private inner class SelectMaxSeqQuery<out T : Any>(
    public val channel_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("messages", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("messages", listener = listener)
    }

    /**
     * Without GROUP BY, an aggregate always returns exactly one row, even when no messages match.
     * So this Query always yields one result, possibly holding null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1452135757,
        """SELECT MAX(seq) FROM messages WHERE channel_id = ?""", mapper, 1) {
      bindString(0, channel_id)
    }

    override fun toString(): String = "Database.sq:selectMaxSeq"
  }

  private inner class SelectConversationQuery<out T : Any>(
    public val channel_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("conversations", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("conversations", listener = listener)
    }

    /**
     * Listens on the whole conversations table, so a write to any channel's conversation re-runs
     * this single-channel lookup.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2112307211,
        """SELECT conversations.channel_id, conversations.channel_type, conversations.channel_name, conversations.avatar_url, conversations.last_message, conversations.last_message_time, conversations.last_seq, conversations.last_message_type, conversations.unread_count, conversations.is_pinned, conversations.is_muted, conversations.draft_text, conversations.draft_updated_at, conversations.version FROM conversations WHERE channel_id = ?""",
            mapper, 1) {
      bindString(0, channel_id)
    }

    override fun toString(): String = "Database.sq:selectConversation"
  }

  private inner class SelectContactQuery<out T : Any>(
    public val uid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("contacts", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("contacts", listener = listener)
    }

    /**
     * Runs the uid lookup with no is_friend condition.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2120982162,
        """SELECT contacts.uid, contacts.name, contacts.avatar_url, contacts.remark, contacts.is_friend, contacts.is_blacklisted, contacts.updated_at FROM contacts WHERE uid = ?""",
            mapper, 1) {
      bindString(0, uid)
    }

    override fun toString(): String = "Database.sq:selectContact"
  }

  private inner class SelectChannelQuery<out T : Any>(
    public val channel_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("channels", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("channels", listener = listener)
    }

    /**
     * Listens on channels only, which insertChannel and deleteChannel emit.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1961409105,
        """SELECT channels.channel_id, channels.channel_type, channels.name, channels.avatar_url, channels.owner_uid, channels.member_count, channels.created_at, channels.updated_at FROM channels WHERE channel_id = ?""",
            mapper, 1) {
      bindString(0, channel_id)
    }

    override fun toString(): String = "Database.sq:selectChannel"
  }

  private inner class SelectReadPositionQuery<out T : Any>(
    public val channel_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("read_positions", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("read_positions", listener = listener)
    }

    /**
     * Re-runs after both insertReadPosition and updateReadSeq, since both emit read_positions.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(743261265,
        """SELECT read_positions.channel_id, read_positions.read_seq FROM read_positions WHERE channel_id = ?""",
            mapper, 1) {
      bindString(0, channel_id)
    }

    override fun toString(): String = "Database.sq:selectReadPosition"
  }

  private inner class SelectUserQuery<out T : Any>(
    public val uid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("users", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("users", listener = listener)
    }

    /**
     * Listens on users, the only table upsertUser emits.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(788357437,
        """SELECT users.uid, users.name, users.avatar_url, users.updated_at FROM users WHERE uid = ?""",
            mapper, 1) {
      bindString(0, uid)
    }

    override fun toString(): String = "Database.sq:selectUser"
  }

  private inner class SelectUserNameQuery<out T : Any>(
    public val uid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("users", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("users", listener = listener)
    }

    /**
     * Selects the single name column that selectUserName maps. It shares the users listener table
     * with SelectUserQuery.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1025152664, """SELECT name FROM users WHERE uid = ?""", mapper, 1) {
      bindString(0, uid)
    }

    override fun toString(): String = "Database.sq:selectUserName"
  }

  private inner class SelectSyncStateQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sync_state", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sync_state", listener = listener)
    }

    /**
     * The lookup matches on the key column. Only upsertSyncState emits sync_state.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1554758524,
        """SELECT value FROM sync_state WHERE key = ?""", mapper, 1) {
      bindString(0, key)
    }

    override fun toString(): String = "Database.sq:selectSyncState"
  }
}

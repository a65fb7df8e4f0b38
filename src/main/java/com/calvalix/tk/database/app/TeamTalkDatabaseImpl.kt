/*
 * Sets up the app's SQL store. The implementation class passes one SqlDriver both to the
 * transaction support it inherits and to the DatabaseQueries it builds. Its nested Schema object
 * creates seven tables and six indexes on a fresh database. Schema reports version 1 and its
 * migrate step runs no SQL, so the whole layout is defined in create. The class is internal, so
 * code outside the module reaches it through the KClass extensions in the next file.
 */
package com.calvalix.tk.database.app

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.calvalix.tk.database.DatabaseQueries
import com.calvalix.tk.database.TeamTalkDatabase

/**
 * Both supertypes work through the one driver passed in, so a transaction opened here and the
 * statements issued by databaseQueries run on the same connection source.
 */
internal class TeamTalkDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), TeamTalkDatabase {
  /**
   * Built once per database instance and kept for its lifetime, sharing the constructor's driver.
   */
  override val databaseQueries: DatabaseQueries = DatabaseQueries(driver)

  /**
   * Generic type QueryResult.Value means every schema step runs synchronously and returns its
   * result directly.
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long
      get() = 1

    // Issues every statement in a fixed order, with each execute call passing no cache identifier
    // and zero bound parameters.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // The composite primary key makes a second insert with the same channel_id and client_msg_no
      // pair conflict, while the same client_msg_no may appear in different channels.
      driver.execute(null, """
          |CREATE TABLE messages (
          |    channel_id TEXT NOT NULL,
          |    client_msg_no TEXT NOT NULL,
          |    seq INTEGER NOT NULL DEFAULT -1,
          |    message_id TEXT NOT NULL DEFAULT '',
          |    sender_uid TEXT NOT NULL,
          |    sender_name TEXT NOT NULL DEFAULT '',
          |    packet_type INTEGER NOT NULL,
          |    body BLOB NOT NULL,
          |    flags INTEGER NOT NULL DEFAULT 0,
          |    is_local_deleted INTEGER NOT NULL DEFAULT 0,
          |    send_status INTEGER NOT NULL DEFAULT 1,
          |    upload_progress REAL NOT NULL DEFAULT 0.0,
          |    created_at INTEGER NOT NULL,
          |    PRIMARY KEY (channel_id, client_msg_no)
          |)
          """.trimMargin(), 0)
      // One row per channel_id, and every column except channel_id and channel_type has a default,
      // so an insert needs only those two values.
      driver.execute(null, """
          |CREATE TABLE conversations (
          |    channel_id TEXT NOT NULL PRIMARY KEY,
          |    channel_type INTEGER NOT NULL,
          |    channel_name TEXT NOT NULL DEFAULT '',
          |    avatar_url TEXT NOT NULL DEFAULT '',
          |    last_message TEXT NOT NULL DEFAULT '',
          |    last_message_time INTEGER NOT NULL DEFAULT 0,
          |    last_seq INTEGER NOT NULL DEFAULT 0,
          |    last_message_type INTEGER NOT NULL DEFAULT 0,
          |    unread_count INTEGER NOT NULL DEFAULT 0,
          |    is_pinned INTEGER NOT NULL DEFAULT 0,
          |    is_muted INTEGER NOT NULL DEFAULT 0,
          |    draft_text TEXT NOT NULL DEFAULT '',
          |    draft_updated_at INTEGER NOT NULL DEFAULT 0,
          |    version INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE contacts (
          |    uid TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    avatar_url TEXT NOT NULL DEFAULT '',
          |    remark TEXT NOT NULL DEFAULT '',
          |    is_friend INTEGER NOT NULL DEFAULT 1,
          |    is_blacklisted INTEGER NOT NULL DEFAULT 0,
          |    updated_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE channels (
          |    channel_id TEXT NOT NULL PRIMARY KEY,
          |    channel_type INTEGER NOT NULL,
          |    name TEXT NOT NULL DEFAULT '',
          |    avatar_url TEXT NOT NULL DEFAULT '',
          |    owner_uid TEXT NOT NULL DEFAULT '',
          |    member_count INTEGER NOT NULL DEFAULT 0,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Holds at most one read_seq per channel, starting at 0 when no value is given.
      driver.execute(null, """
          |CREATE TABLE read_positions (
          |    channel_id TEXT NOT NULL PRIMARY KEY,
          |    read_seq INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE users (
          |    uid TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    avatar_url TEXT NOT NULL DEFAULT '',
          |    updated_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Generic key/value text store, where the key primary key allows only one value per key.
      driver.execute(null, """
          |CREATE TABLE sync_state (
          |    key TEXT NOT NULL PRIMARY KEY,
          |    value TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Indexes come after all tables because CREATE INDEX fails on a table that does not exist
      // yet. With channel_id leading, lookups filtered by channel can also read rows ordered by
      // seq.
      driver.execute(null, "CREATE INDEX idx_messages_channel_seq ON messages(channel_id, seq)",
          0)
      driver.execute(null, "CREATE INDEX idx_messages_message_id ON messages(message_id)", 0)
      driver.execute(null,
          "CREATE INDEX idx_messages_send_status ON messages(channel_id, send_status)", 0)
      // Matches an ordering with pinned rows first and then the newest last_message_time, so a
      // list sorted that way can follow the index.
      driver.execute(null,
          "CREATE INDEX idx_conversations_pinned_time ON conversations(is_pinned DESC, last_message_time DESC)",
          0)
      driver.execute(null, "CREATE INDEX idx_contacts_name ON contacts(name)", 0)
      driver.execute(null,
          "CREATE INDEX idx_contacts_blacklisted ON contacts(is_blacklisted)", 0)
      // Returns only after every statement above has run; a failing statement throws from execute
      // before this point.
      return QueryResult.Unit
    }

    // Ignores oldVersion, newVersion and the callbacks and runs no statements for any version
    // pair.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}

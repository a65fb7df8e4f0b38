package com.calvalix.tk.database

/**
 * The per-user SQLite cache over [AppDatabase].
 * SKELETON: the session's owner fills it with the reads and writes the session needs.
 */
class LocalCache(uid: String) {
    val db = AppDatabase(uid)

    fun getLastEventId(): Long = TODO()

    fun setLastEventId(eventId: Long): Unit = TODO()

    fun upsertUser(uid: String, name: String, avatarUrl: String, updatedAt: Long): Unit = TODO()

    fun close() = db.close()
}

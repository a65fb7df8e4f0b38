/*
 * Opens a separate SQLite file per uid through SQLDelight and exposes its generated queries. The
 * companion's init must run before any constructor, because each instance reads the stored context
 * to build its driver.
 */
package com.calvalix.tk.database

import android.content.Context
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver

class AppDatabase(uid: String) {

    internal val driver: SqlDriver

    val queries: DatabaseQueries

    init {
        val dbName = "teamtalk_${uid}.db"
        driver = AndroidSqliteDriver(
            TeamTalkDatabase.Schema,
            appContext,
            dbName,
        )
        queries = TeamTalkDatabase(driver).databaseQueries
    }

    fun close() {
        driver.close()
    }

    companion object {
        internal lateinit var appContext: Context

        fun init(context: Context) {
            // Keeps the application context rather than the caller's, so it can outlive any
            // Activity.
            appContext = context.applicationContext
        }
    }
}

/*
 * Entry point for the SQLDelight database: invoking with a driver builds an instance offering
 * queries and transactions.
 */
package com.calvalix.tk.database

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import com.calvalix.tk.database.app.schema
import com.calvalix.tk.database.app.newInstance

interface TeamTalkDatabase : Transacter {
    val databaseQueries: DatabaseQueries

    companion object {
        /**
         * Schema is looked up again on every read through the class extension.
         */
        val Schema: app.cash.sqldelight.db.SqlSchema<QueryResult.Value<Unit>>
            get() = TeamTalkDatabase::class.schema

        operator fun invoke(driver: SqlDriver): TeamTalkDatabase = TeamTalkDatabase::class.newInstance(driver)
    }
}

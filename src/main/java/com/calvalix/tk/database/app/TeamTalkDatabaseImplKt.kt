/*
 * Public entry points on the TeamTalkDatabase class reference that create an instance over a
 * driver and expose its schema without naming the internal class.
 */
@file:JvmName("TeamTalkDatabaseImplKt")

package com.calvalix.tk.database.app

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.calvalix.tk.database.TeamTalkDatabase
import kotlin.reflect.KClass

public fun KClass<TeamTalkDatabase>.newInstance(driver: SqlDriver): TeamTalkDatabase =
    TeamTalkDatabaseImpl(driver)

public val KClass<TeamTalkDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = TeamTalkDatabaseImpl.Schema

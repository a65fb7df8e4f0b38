/*
 * One contact row, with the friend and blacklist flags held as Long.
 */
package com.calvalix.tk.database

data class Contacts(
    val uid: String,
    val name: String,
    val avatar_url: String,
    val remark: String,
    val is_friend: Long,
    val is_blacklisted: Long,
    val updated_at: Long,
)

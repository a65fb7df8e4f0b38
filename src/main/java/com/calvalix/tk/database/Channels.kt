/*
 * One channel row, with type, member count and timestamps held as Long.
 */
package com.calvalix.tk.database

data class Channels(
    val channel_id: String,
    val channel_type: Long,
    val name: String,
    val avatar_url: String,
    val owner_uid: String,
    val member_count: Long,
    val created_at: Long,
    val updated_at: Long,
)

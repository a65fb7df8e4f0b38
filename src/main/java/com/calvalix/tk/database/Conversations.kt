package com.calvalix.tk.database

/**
 * 会话列表
 */
data class Conversations(
    val channel_id: String,
    val channel_type: Long,
    val channel_name: String,
    val avatar_url: String,
    val last_message: String,
    val last_message_time: Long,
    val last_seq: Long,
    val last_message_type: Long,
    val unread_count: Long,
    val is_pinned: Long,
    val is_muted: Long,
    val draft_text: String,
    val draft_updated_at: Long,
    val version: Long,
)

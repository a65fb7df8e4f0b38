package com.calvalix.tk.dto

import kotlinx.serialization.Serializable

/**
 * 会话 DTO
 */
@Serializable
data class ChatDto(
    val chatId: String,
    val chatType: Int,
    val name: String,
    val avatar: String = "",
    val creator: String? = null,
    val maxSeq: Long = 0L,
    val memberCount: Int = 0,
    val notice: String = "",
    val mutedAll: Boolean = false
)

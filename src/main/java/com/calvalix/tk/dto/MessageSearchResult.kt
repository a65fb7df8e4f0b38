package com.calvalix.tk.dto

import kotlinx.serialization.Serializable

/** One message found by a search, with the chat it belongs to. */
@Serializable
data class MessageSearchResult(
    val chatId: String,
    val chatType: Int? = null,
    val chatName: String = "",
    val seq: Long,
    val senderUid: String = "",
    val senderName: String = "",
    val text: String = "",
    val time: Long = 0L,
)

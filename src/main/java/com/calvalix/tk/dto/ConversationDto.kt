package com.calvalix.tk.dto

import kotlinx.serialization.Serializable

/**
 * One entry of the conversation list. readSeq is this user's read position; peerReadSeq is the
 * highest read position of the other members (the ticks of my own messages follow it).
 */
@Serializable
data class ConversationDto(
    val chatId: String,
    val chatType: Int,
    val chatName: String = "",
    val avatar: String = "",
    val lastMessage: String = "",
    val lastMsgTimestamp: Long = 0,
    val lastSeq: Long = 0,
    val unreadCount: Int = 0,
    val readSeq: Long = 0,
    val peerReadSeq: Long = 0,
    val isPinned: Boolean = false,
    val isMuted: Boolean = false,
    val draft: String = "",
)

/** Body of the pin, mute and draft requests. */
@Serializable
data class ConversationSettingRequest(
    val isPinned: Boolean? = null,
    val isMuted: Boolean? = null,
    val draft: String? = null,
)

package com.calvalix.tk.viewmodel

import com.calvalix.tk.client.UserContext
import com.calvalix.tk.dto.ConversationDto
import com.calvalix.tk.protocol.ChatType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** onlineStatus: uid -> online; avatarMap: chatId -> avatar path. */
data class ConversationListState(
    val conversations: List<ConversationDto> = emptyList(),
    val isLoading: Boolean = false,
    val onlineStatus: Map<String, Boolean> = emptyMap(),
    val avatarMap: Map<String, String> = emptyMap(),
)

/** The conversation list: the server's list mirrored into the local cache, read back in the cache's order. */
class ConversationViewModel(private val userContext: UserContext) {
    private val _state = MutableStateFlow(ConversationListState())
    val state: StateFlow<ConversationListState> = _state

    suspend fun loadConversations(): Unit = TODO()

    suspend fun deleteConversation(chatId: String): Unit = TODO()

    suspend fun togglePin(chatId: String, isPinned: Boolean): Unit = TODO()

    suspend fun toggleMute(chatId: String, isMuted: Boolean): Unit = TODO()

    /** Reports the read position and clears the unread count. */
    suspend fun markRead(chatId: String, seq: Long): Unit = TODO()

    suspend fun updateDraft(chatId: String, chatType: ChatType, text: String): Unit = TODO()

    suspend fun clearDraft(chatId: String): Unit = TODO()
}

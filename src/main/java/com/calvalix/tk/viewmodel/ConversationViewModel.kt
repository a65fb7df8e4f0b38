/*
 * Maintains the conversation list. The local cache is what gets shown, and the server is what the
 * cache is synced from. loadConversations replaces the cached list with the server's while keeping
 * draft times, last message types and versions from the cache. Every setting change writes the
 * cache first, publishes the list, then tells the server, and a server failure is only logged. All
 * of these run under one mutex, and publish turns cached rows back into DTOs with the read
 * positions held in memory and the peer read positions from the cache.
 */
package com.calvalix.tk.viewmodel

import com.calvalix.tk.client.UserContext
import com.calvalix.tk.database.Conversations
import com.calvalix.tk.dto.ConversationDto
import com.calvalix.tk.dto.ConversationSettingRequest
import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.util.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** onlineStatus: uid -> online; avatarMap: chatId -> avatar path. */
data class ConversationListState(
    val conversations: List<ConversationDto> = emptyList(),
    val isLoading: Boolean = false,
    val onlineStatus: Map<String, Boolean> = emptyMap(),
    val avatarMap: Map<String, String> = emptyMap(),
)

/**
 * The conversation list: the server's list mirrored into the local cache, read back in the cache's
 * order (pinned, then with a draft, then newest). Settings change the cache first, then the server.
 */
class ConversationViewModel(private val userContext: UserContext) {
    private val _state = MutableStateFlow(ConversationListState())
    val state: StateFlow<ConversationListState> = _state

    private val cache get() = userContext.localCache
    private val api get() = userContext.apiClient

    /** One change at a time, so a list loaded from the server can't overwrite a change still on its way there. */
    private val lock = Mutex()

    /** chatId -> my read seq, as the server last told. */
    private var readSeqs = emptyMap<String, Long>()

    suspend fun loadConversations() = lock.withLock {
        // The loading flag is cleared by publish, which runs after both success and failure.
        _state.update { it.copy(isLoading = true) }
        try {
            val list = api.get<List<ConversationDto>>("/api/conversations")
            withContext(Dispatchers.IO) {
                val ids = list.map { it.chatId }.toSet()
                // Chats the server no longer lists are removed from the cache, so the cache holds
                // the same set as the server.
                cache.getConversations().filter { it.channel_id !in ids }.forEach { cache.deleteConversation(it.channel_id) }
                for (c in list) {
                    val old = cache.getConversation(c.chatId)
                    // The draft time is kept when the draft text is unchanged and becomes now
                    // otherwise. For example, a server draft "hi" over a cached "hi" keeps its old
                    // time, so the draft order doesn't jump on every load.
                    val draftAt = if (old != null && old.draft_text == c.draft) old.draft_updated_at else System.currentTimeMillis()
                    // The server list has no last message type or version, so the cached values
                    // are kept (0 for a new row). An empty draft stores time 0.
                    cache.upsertConversation(
                        Conversations(
                            c.chatId, c.chatType.toLong(), c.chatName, c.avatar, c.lastMessage, c.lastMsgTimestamp, c.lastSeq,
                            old?.last_message_type ?: 0, c.unreadCount.toLong(), if (c.isPinned) 1 else 0, if (c.isMuted) 1 else 0,
                            c.draft, if (c.draft.isEmpty()) 0 else draftAt, old?.version ?: 0,
                        )
                    )
                    // The peer read position only moves forward.
                    if (c.peerReadSeq > cache.getPeerReadSeq(c.chatId)) cache.setPeerReadSeq(c.chatId, c.peerReadSeq)
                }
            }
            // The read positions are kept only in memory and replaced only on success. A failed
            // load keeps the previous ones and shows the cached list.
            readSeqs = list.associate { it.chatId to it.readSeq }
        } catch (e: Exception) {
            AppLog.w("Conversations", "load failed, showing the cached list", e)
        }
        publish()
    }

    suspend fun deleteConversation(chatId: String) = lock.withLock {
        // The row is removed locally first, so the list changes even when the server call then
        // fails.
        withContext(Dispatchers.IO) { cache.deleteConversation(chatId) }
        publish()
        server("delete") { api.delete<Unit>("/api/conversations/$chatId") }
    }

    suspend fun togglePin(chatId: String, isPinned: Boolean) = lock.withLock {
        withContext(Dispatchers.IO) { cache.setPinned(chatId, isPinned) }
        publish()
        server("pin") { put(chatId, ConversationSettingRequest(isPinned = isPinned)) }
    }

    suspend fun toggleMute(chatId: String, isMuted: Boolean) = lock.withLock {
        withContext(Dispatchers.IO) { cache.setMuted(chatId, isMuted) }
        publish()
        server("mute") { put(chatId, ConversationSettingRequest(isMuted = isMuted)) }
    }

    /** Reports the read position and clears the unread count. */
    suspend fun markRead(chatId: String, seq: Long) = lock.withLock {
        withContext(Dispatchers.IO) { cache.setUnread(chatId, 0) }
        // The kept read seq never moves back: a stored 30 and a call with 25 keep 30. The server
        // is still sent 25.
        readSeqs = readSeqs + (chatId to maxOf(seq, readSeqs[chatId] ?: 0))
        publish()
        server("markRead") { userContext.markRead(chatId, seq) }
    }

    /** A chat with no list entry yet gets one, so its draft is kept. */
    suspend fun updateDraft(chatId: String, chatType: ChatType, text: String) = lock.withLock {
        withContext(Dispatchers.IO) {
            if (cache.getConversation(chatId) == null) {
                // This placeholder row has an empty name and zero counts, so setDraft has a row to
                // write to. The next load fills it from the server or removes it if the server
                // doesn't list the chat.
                cache.upsertConversation(Conversations(chatId, chatType.code.toLong(), "", "", "", 0, 0, 0, 0, 0, 0, "", 0, 0))
            }
        }
        saveDraft(chatId, text)
    }

    /**
     * Clearing takes the same path as saving, so the server is sent an empty draft too.
     */
    suspend fun clearDraft(chatId: String) = lock.withLock { saveDraft(chatId, "") }

    private suspend fun saveDraft(chatId: String, text: String) {
        withContext(Dispatchers.IO) { cache.setDraft(chatId, text) }
        publish()
        server("draft") { put(chatId, ConversationSettingRequest(draft = text)) }
    }

    private suspend fun put(chatId: String, req: ConversationSettingRequest) {
        // The DTO the server returns is discarded, since the cache already holds the change.
        api.put<ConversationSettingRequest, ConversationDto>("/api/conversations/$chatId", req)
    }

    private suspend fun server(what: String, call: suspend () -> Unit) {
        try {
            // Errors from the server are logged and swallowed, and the cached change stays as it
            // was made.
            call()
        } catch (e: Exception) {
            AppLog.w("Conversations", "$what failed", e)
        }
    }

    /** The cached list, in the cache query's order. */
    private suspend fun publish() {
        // The peer read seqs are read row by row in the same IO block as the list.
        val rows = withContext(Dispatchers.IO) { cache.getConversations().map { it to cache.getPeerReadSeq(it.channel_id) } }
        val list = rows.map { (c, peerRead) ->
            ConversationDto(
                chatId = c.channel_id,
                chatType = c.channel_type.toInt(),
                chatName = c.channel_name,
                avatar = c.avatar_url,
                lastMessage = c.last_message,
                lastMsgTimestamp = c.last_message_time,
                lastSeq = c.last_seq,
                unreadCount = c.unread_count.toInt(),
                readSeq = readSeqs[c.channel_id] ?: 0,
                peerReadSeq = peerRead,
                isPinned = c.is_pinned != 0L,
                isMuted = c.is_muted != 0L,
                draft = c.draft_text,
            )
        }
        // avatarMap is rebuilt from the same list, so it always matches the listed chats. Every
        // publish ends the loading state.
        _state.update { it.copy(conversations = list, isLoading = false, avatarMap = list.associate { c -> c.chatId to c.avatar }) }
    }
}

/*
 * Keeps a paged message search in one immutable SearchState exposed as a StateFlow. updateQuery
 * sets the text, search clears earlier results and fetches the first page, and loadMore appends
 * later pages, using the number of results already held as the offset. Each page is one GET
 * through the session's apiClient, and a failure is stored as a message in error rather than
 * thrown.
 */
package com.calvalix.tk.viewmodel

import com.calvalix.tk.client.UserContext
import com.calvalix.tk.dto.MessageSearchResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.net.URLEncoder

data class SearchState(
    val query: String = "",
    val results: List<MessageSearchResult> = emptyList(),
    val isLoading: Boolean = false,
    val hasMore: Boolean = false,
    val error: String = "",
)

/** Message search over all chats (chatId null) or one chat, a page at a time. */
class SearchViewModel(private val userContext: UserContext, private val pageSize: Int = 20) {
    private val _state = MutableStateFlow(SearchState())
    val state: StateFlow<SearchState> = _state.asStateFlow()

    fun updateQuery(query: String) {
        _state.value = _state.value.copy(query = query)
    }

    /** Starts a new search for the current query from the first page. */
    suspend fun search(chatId: String?) {
        _state.value = _state.value.copy(results = emptyList(), hasMore = false)
        if (_state.value.query.isNotBlank()) loadMore(chatId)
    }

    /** Appends the next page of the current search. */
    suspend fun loadMore(chatId: String?) {
        val start = _state.value
        // A call made while a fetch is in flight returns at once, and so does a call with a blank
        // query, so overlapping calls never ask for the same offset twice.
        if (start.isLoading || start.query.isBlank()) return
        _state.value = start.copy(isLoading = true, error = "")
        try {
            val q = URLEncoder.encode(start.query.trim(), "UTF-8")
            // A null chatId leaves the chatId parameter out, which searches every chat.
            val inChat = chatId?.let { "&chatId=" + URLEncoder.encode(it, "UTF-8") } ?: ""
            val page: List<MessageSearchResult> = userContext.apiClient.get(
                "/api/search/messages?q=$q$inChat&offset=${start.results.size}&limit=$pageSize"
            )
            // With pageSize 20, a full page of 20 sets hasMore and the next call asks from offset
            // 20. A page of 7 clears hasMore.
            _state.value = _state.value.copy(results = start.results + page, hasMore = page.size == pageSize, isLoading = false)
        } catch (e: Exception) {
            _state.value = _state.value.copy(isLoading = false, error = e.message ?: "搜索失败")
        }
    }
}

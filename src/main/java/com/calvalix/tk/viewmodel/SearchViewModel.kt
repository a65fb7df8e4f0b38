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
        TODO()
    }

    /** Appends the next page of the current search. */
    suspend fun loadMore(chatId: String?) {
        TODO()
    }
}

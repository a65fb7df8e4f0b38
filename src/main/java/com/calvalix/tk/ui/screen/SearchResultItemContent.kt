package com.calvalix.tk.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calvalix.tk.dto.MessageSearchResult

/** Item content for the message search results list. */
private class SearchResultItemContent(
    private val items: List<MessageSearchResult>,
    private val chatId: String?,
    private val onResultClick: (String, Int?, String, Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // idx must lie within items, or items[idx] throws IndexOutOfBoundsException.
        val result = items[idx]
        // The chat name is only shown when searching across all chats
        val showChatName = chatId == null
        MessageSearchResultItem(
            result,
            showChatName,
            {
                // An empty chat name falls back to the chat id, so the title is never empty.
                onResultClick(result.chatId, result.chatType, result.chatName.ifEmpty { result.chatId }, result.seq)
            },
        )
    }
}

/*
 * Searches messages through SearchViewModel, whose state flow holds the query, results, loading
 * flag, error and hasMore. Typing only updates the query. A search runs on the keyboard's search
 * action or the search icon, scoped to chatId, or to all chats when chatId is null. Results page
 * in as the user scrolls, and tapping one passes its chat, type, name and sequence number to
 * onJumpToMessage.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.viewmodel.SearchViewModel
import kotlinx.coroutines.launch

/** Searches messages in all chats (chatId null) or in one; a result opens its chat at that message. */
@Composable
fun SearchMessagesScreen(
    viewModel: SearchViewModel,
    chatId: String?,
    chatName: String?,
    onBack: () -> Unit,
    onJumpToMessage: (chatId: String, chatTypeCode: Int, chatName: String, serverSeq: Long) -> Unit,
) {
    val state by viewModel.state.collectAsState()
    // Search and load calls are suspend functions, so taps launch them in this scope, which is
    // tied to the screen's lifetime.
    val scope = rememberCoroutineScope()
    Scaffold(topBar = {
        TopAppBar(
            navigationIcon = { IconButton(onClick = onBack) { Text("←") } },
            title = {
                TextField(
                    value = state.query,
                    onValueChange = { viewModel.updateQuery(it) },
                    placeholder = { Text(if (chatName != null) "Search in $chatName" else "Search messages") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { scope.launch { viewModel.search(chatId) } }),
                    modifier = Modifier.fillMaxWidth(),
                )
            },
            actions = { IconButton(onClick = { scope.launch { viewModel.search(chatId) } }) { Icon(Icons.Default.Search, contentDescription = "Search") } },
        )
    }) { padding ->
        when {
            // An error or a spinner fills the screen only while there are no results; once some
            // exist, the list stays visible.
            state.error.isNotEmpty() && state.results.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                Text(state.error, color = MaterialTheme.colorScheme.error)
            }
            state.isLoading && state.results.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) { CircularProgressIndicator() }
            else -> LazyColumn(Modifier.fillMaxSize().padding(padding)) {
                // Each key joins chat id and sequence, for example "c1:42", and keys must be
                // unique across the results.
                items(state.results.size, key = { "${state.results[it].chatId}:${state.results[it].seq}" }) { idx ->
                    val result = state.results[idx]
                    // The chat name is shown only across all chats; an empty one falls back to the chat id.
                    MessageSearchResultItem(result, chatId == null) {
                        // A missing chat type falls back to the personal chat code.
                        onJumpToMessage(result.chatId, result.chatType ?: ChatType.PERSONAL.code, result.chatName.ifEmpty { result.chatId }, result.seq)
                    }
                }
                // Reaching the end of the list fetches the next page.
                if (state.hasMore) item {
                    // This item composes only when scrolled into view. Keying the effect on the
                    // result count reruns loadMore after each page grows the list while the
                    // spinner is still visible. The effect does not rerun for an unchanged count.
                    LaunchedEffect(state.results.size) { viewModel.loadMore(chatId) }
                    Box(Modifier.fillMaxWidth().padding(16.dp), Alignment.Center) { CircularProgressIndicator() }
                }
            }
        }
    }
}

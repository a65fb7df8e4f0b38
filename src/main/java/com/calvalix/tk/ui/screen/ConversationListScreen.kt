/*
 * Renders the conversation list from a ConversationListState by sorting its conversations once per
 * change, then showing a loading spinner, an empty-state message, or a lazy list of rows. The
 * scaffold's top bar adds a badge when disconnected and a search button only when a search
 * callback is given. Row actions are not handled here: each one is forwarded to a caller-supplied
 * callback with the row's chatId, so the only thing the screen keeps is the remembered sort.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calvalix.tk.dto.ConversationDto
import com.calvalix.tk.ui.component.conversation.ConversationItemWithMenu
import com.calvalix.tk.viewmodel.ConversationListState

/**
 * With the defaults, the disconnected badge stays hidden and imageBaseUrl and avatars fall back to
 * empty strings. Passing a null onSearchClick removes the search action entirely rather than
 * disabling it.
 */
@Composable
fun ConversationListScreen(
    state: ConversationListState,
    isConnected: Boolean = true,
    imageBaseUrl: String = "",
    onNavigateToChat: (chatId: String, chatType: Int, chatName: String) -> Unit,
    onDeleteConversation: (chatId: String) -> Unit,
    onTogglePin: (chatId: String, isPinned: Boolean) -> Unit,
    onToggleMute: (chatId: String, isMuted: Boolean) -> Unit,
    onSearchClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Pinned conversations first, then those with a draft, then newest message first
    val sortedConversations = remember(state.conversations) {
        // sortedWith is stable, so conversations with the same pin state, draft state and
        // timestamp keep the order they came in. The result is recomputed only when
        // state.conversations changes.
        state.conversations.sortedWith(compareByDescending<ConversationDto> { it.isPinned }
            .thenByDescending { it.draft.isNotEmpty() }
            .thenByDescending { it.lastMsgTimestamp })
    }
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Row(verticalAlignment = Alignment.CenterVertically) { Text("TeamTalk"); if (!isConnected) { Spacer(Modifier.width(8.dp)); Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.errorContainer) { ConversationListScreenLambdas.disconnectedBadge() } } } },
                actions = { if (onSearchClick != null) { IconButton(onClick = onSearchClick) { ConversationListScreenLambdas.searchIcon() } } }
            )
        }
    ) { padding ->
        when {
            // The spinner appears only while loading with nothing to show, so a reload over an
            // existing list keeps the old rows visible instead of blanking the screen.
            state.isLoading && state.conversations.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) { CircularProgressIndicator() }
            // The sorted list is empty exactly when state.conversations is, so this branch means
            // the list is empty and not loading.
            sortedConversations.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("No conversations yet", style = MaterialTheme.typography.bodyLarge)
                    Spacer(Modifier.height(8.dp))
                    Text("Add a friend to start chatting", style = MaterialTheme.typography.bodySmall)
                }
            }
            else -> LazyColumn(Modifier.fillMaxSize().padding(padding)) {
                // Keying by chatId keeps each row's identity when re-sorting moves it, for example
                // when pinning jumps a row to the top. LazyColumn throws on duplicate keys, so
                // every chatId must appear once.
                items(sortedConversations.size, key = { sortedConversations[it].chatId }) { index ->
                    val conv = sortedConversations[index]
                    // With an empty chatName the title is the first 30 characters of chatId, so a
                    // 40-character id passes its first 30. Toggles send the negated current flag,
                    // so a pinned row requests isPinned = false. A chat with no avatarMap entry
                    // gets an empty avatarUrl.
                    ConversationItemWithMenu(
                        conversation = conv,
                        onlineStatus = state.onlineStatus,
                        imageBaseUrl = imageBaseUrl,
                        avatarUrl = state.avatarMap[conv.chatId] ?: "",
                        onClick = { val n = conv.chatName.ifEmpty { conv.chatId.take(30) }; onNavigateToChat(conv.chatId, conv.chatType, n) },
                        onDelete = { onDeleteConversation(conv.chatId) },
                        onTogglePin = { onTogglePin(conv.chatId, !conv.isPinned) },
                        onToggleMute = { onToggleMute(conv.chatId, !conv.isMuted) }
                    )
                }
            }
        }
    }
}

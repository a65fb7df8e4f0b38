/*
 * Lists forward targets in two sections: recent conversations from conversationViewModel, then
 * friends from contactsViewModel, whose friends are loaded once on entry. Tapping a conversation
 * passes its chat id and type straight to onForward. Tapping a friend first calls
 * ensurePersonalChannel on a new ChannelRepository. onForward then receives the chat that call
 * returns, so it always gets an existing channel id. The two sections read separate state flows,
 * and each recomposes on its own.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calvalix.tk.client.LocalUserContext
import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.repository.ChannelRepository
import com.calvalix.tk.ui.component.Avatar
import com.calvalix.tk.util.AppLog
import com.calvalix.tk.viewmodel.ContactsViewModel
import com.calvalix.tk.viewmodel.ConversationViewModel
import kotlinx.coroutines.launch

/**
 * Picks where to forward a message: a chat of the conversation list, or a friend (whose personal
 * channel is made on the way).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForwardScreen(
    conversationViewModel: ConversationViewModel,
    contactsViewModel: ContactsViewModel,
    onForward: (targetChannelId: String, chatTypeCode: Int) -> Unit,
    onBack: () -> Unit,
) {
    // Needed to build a ChannelRepository when a friend is tapped.
    val userContext = LocalUserContext.current
    val scope = rememberCoroutineScope()
    val convState by conversationViewModel.state.collectAsState()
    val contactsState by contactsViewModel.contactsState.collectAsState()
    // A failed load is swallowed by runCatching, so the friends section keeps whatever the state
    // already held.
    LaunchedEffect(Unit) {
        runCatching { contactsViewModel.loadFriends() }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("转发到") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } },
            )
        },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // Section header for recent chats; it is a plain item that cannot be clicked.
            item { Text("最近聊天", Modifier.padding(12.dp), style = MaterialTheme.typography.labelMedium) }
            // Rows are indexed by position with no keys.
            items(convState.conversations.size) { index ->
                val conv = convState.conversations[index]
                // A chat with an empty name shows the first 30 characters of its id, so a
                // 40-character id is cut to 30. The group avatar is used when chatType equals the
                // GROUP code.
                ForwardTarget(conv.chatName.ifEmpty { conv.chatId.take(30) }, conv.chatType == ChatType.GROUP.code) {
                    onForward(conv.chatId, conv.chatType)
                }
            }
            // Section header for friends.
            item { Text("好友", Modifier.padding(12.dp), style = MaterialTheme.typography.labelMedium) }
            items(contactsState.friends.size) { index ->
                val friend = contactsState.friends[index]
                // isGroup is false for every friend row, so each one is drawn as a single person.
                ForwardTarget(friend.displayName, false) {
                    scope.launch {
                        try {
                            // A fresh repository is made per tap. The returned chat gives
                            // onForward a real channel id and type.
                            val chat = ChannelRepository(userContext).ensurePersonalChannel(friend.uid)
                            onForward(chat.chatId, chat.chatType)
                        } catch (e: Exception) {
                            // A failure is only logged: nothing is shown and onForward is not
                            // called.
                            AppLog.e("Forward", "ensurePersonalChannel failed", e)
                        }
                    }
                }
            }
        }
    }
}

/**
 * One tappable row (avatar, then name) followed by a divider.
 */
@Composable
private fun ForwardTarget(name: String, isGroup: Boolean, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area also takes the tap.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No image URL is given, only the name and the group flag.
        Avatar("", name, isGroup = isGroup, size = 36.dp)
        Spacer(Modifier.width(12.dp))
        Text(name)
    }
    // The divider sits outside the Row, so it spans the full width under each target.
    HorizontalDivider()
}

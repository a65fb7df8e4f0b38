/*
 * Shows the user's friends who are not yet members of a chat and invites the selected ones. A
 * launched effect first loads the member uids, then asks the contacts view model to load friends.
 * The picker appears only once memberUids is non-null, and it filters the collected friend list
 * against that set. The Invite action sends the selection and leaves the screen only when the call
 * succeeds.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.calvalix.tk.repository.ChannelRepository
import com.calvalix.tk.viewmodel.ContactsViewModel
import kotlinx.coroutines.launch

/** Picks friends who are not members yet and invites them. */
@Composable
fun InviteMembersScreen(
    chatId: String,
    contactsViewModel: ContactsViewModel,
    channelRepo: ChannelRepository,
    onBack: () -> Unit,
) {
    val contacts by contactsViewModel.contactsState.collectAsState()
    // Null means the members have not loaded yet, which keeps the picker hidden.
    var memberUids by remember { mutableStateOf<Set<String>?>(null) }
    var selected by remember { mutableStateOf(setOf<String>()) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // If getMembers throws, loadFriends is never called and the message replaces the content.
    LaunchedEffect(chatId) {
        try {
            memberUids = channelRepo.getMembers(chatId).map { it.uid }.toSet()
            contactsViewModel.loadFriends()
        } catch (e: Exception) {
            error = e.message ?: "Failed to load"
        }
    }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Invite Members") },
            navigationIcon = { IconButton(onClick = onBack) { Text("←") } },
            actions = {
                TextButton(enabled = selected.isNotEmpty(), onClick = {
                    scope.launch {
                        try {
                            channelRepo.inviteMembers(chatId, selected.toList())
                            onBack()
                        } catch (e: Exception) {
                            error = e.message ?: "Failed"
                        }
                    }
                }) { Text("Invite") }
            },
        )
    }) { padding ->
        val members = memberUids
        // Any error, whether from loading or from inviting, takes the place of the picker. While
        // members is null, nothing is drawn.
        when {
            error.isNotEmpty() -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) { Text(error, color = MaterialTheme.colorScheme.error) }
            members == null -> Unit
            else -> Box(Modifier.padding(padding)) {
                // Friends already in the chat are filtered out: friends A, B and C with member B
                // leaves A and C. The picker reports each new selection through the callback.
                FriendPicker(contacts.friends.filter { it.uid !in members }.map { it.uid to it.displayName }, selected) { selected = it }
            }
        }
    }
}

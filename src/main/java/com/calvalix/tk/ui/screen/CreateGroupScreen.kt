/*
 * Builds a form for a new group: a name field above a checkbox list of the user's friends, which
 * comes from contactsViewModel and is loaded once when the screen enters composition. The check
 * action in the top bar stays disabled until the name is not blank and at least one friend is
 * ticked. Tapping it calls channelRepo.createGroup on a coroutine and hands the new chat id to
 * onGroupCreated. A failure writes a message under the name field instead. FriendPicker holds no
 * state of its own: it reports every toggle as a whole new set, which the screen stores.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calvalix.tk.repository.ChannelRepository
import com.calvalix.tk.viewmodel.ContactsViewModel
import kotlinx.coroutines.launch
import com.calvalix.tk.ui.screen.CreateGroupScreenLambdas as Lambdas

/** A group name and the friends to add; creating opens the new group. */
@Composable
fun CreateGroupScreen(
    contactsViewModel: ContactsViewModel,
    channelRepo: ChannelRepository,
    onBack: () -> Unit,
    onGroupCreated: (String) -> Unit,
) {
    val contacts by contactsViewModel.contactsState.collectAsState()
    var name by remember { mutableStateOf("") }
    // Uids of the ticked friends. The set is immutable and replaced on every toggle, so Compose
    // sees a new value and recomposes.
    var selected by remember { mutableStateOf(setOf<String>()) }
    // True while a create request runs; it disables the action, so a second tap cannot start a
    // second group.
    var creating by remember { mutableStateOf(false) }
    // An empty string means no message is shown.
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // The Unit key runs this once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { contactsViewModel.loadFriends() }

    Scaffold(topBar = {
        TopAppBar(
            title = Lambdas.createGroupTitle,
            navigationIcon = { IconButton(onClick = onBack, content = Lambdas.backIcon) },
            actions = {
                IconButton(
                    enabled = name.isNotBlank() && selected.isNotEmpty() && !creating,
                    onClick = {
                        scope.launch {
                            // Set before the request so the action is disabled for its whole
                            // duration.
                            creating = true
                            try {
                                // The name is trimmed before sending, so "  Team " is sent as
                                // "Team". onGroupCreated runs only if createGroup returns without
                                // throwing.
                                onGroupCreated(channelRepo.createGroup(name.trim(), selected.toList()).chatId)
                            } catch (e: Exception) {
                                // An exception with no message shows "Failed".
                                error = e.message ?: "Failed"
                            } finally {
                                // Runs on success and on failure alike, so the action becomes
                                // usable again either way.
                                creating = false
                            }
                        }
                    },
                    content = Lambdas.createIcon,
                )
            },
        )
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            OutlinedTextField(
                value = name, onValueChange = { name = it }, label = Lambdas.groupNameLabel, singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(16.dp),
            )
            if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp))
            // Friends become (uid, displayName) pairs; the callback replaces the whole selection
            // with the set FriendPicker computed.
            FriendPicker(contacts.friends.map { it.uid to it.displayName }, selected) { selected = it }
        }
    }
}

/** Friends with a checkbox each; onChange gets the new selection. */
@Composable
internal fun FriendPicker(friends: List<Pair<String, String>>, selected: Set<String>, onChange: (Set<String>) -> Unit) {
    // Rows are keyed by uid, so a row keeps its identity when the list changes; LazyColumn
    // requires the keys to be unique.
    LazyColumn {
        items(friends, key = { it.first }) { (uid, name) ->
            val toggle = { onChange(if (uid in selected) selected - uid else selected + uid) }
            // The checkbox and the row both call the same toggle, so tapping anywhere on the row
            // flips it. With {a} selected, tapping a gives {} and tapping b gives {a, b}.
            ListItem(
                headlineContent = { Text(name) },
                trailingContent = { Checkbox(checked = uid in selected, onCheckedChange = { toggle() }) },
                modifier = Modifier.clickable { toggle() },
            )
        }
    }
}

/*
 * Finds a user by account or uid through ContactsViewModel and offers the fitting action. The
 * typed query lives here and is copied into the view model only when a search runs. The result,
 * friend list and error come back through the collected contacts state. The row's button depends
 * on whether the user is a friend, is the current user, or was just sent a request. Tapping the
 * row opens the profile.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.calvalix.tk.LocalAppState
import com.calvalix.tk.applyFriend
import com.calvalix.tk.ui.component.Avatar
import com.calvalix.tk.ui.component.buildAvatarUrl
import com.calvalix.tk.viewmodel.ContactsViewModel
import kotlinx.coroutines.launch

/** Finds a user by account or uid; a friend can be messaged, anyone else sent a friend request. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchUsersScreen(
    contactsViewModel: ContactsViewModel,
    onUserProfileClick: (uid: String) -> Unit,
    onBack: () -> Unit,
    onOpenChat: (uid: String) -> Unit,
) {
    val appState = LocalAppState.current
    val state by contactsViewModel.contactsState.collectAsState()
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    // Uid that the last friend request went to, so the button becomes "Request sent" only for that
    // user.
    var sentTo by remember { mutableStateOf<String?>(null) }
    // Error from sending a request; when set, it is shown instead of the view model's error.
    var applyError by remember { mutableStateOf<String?>(null) }

    // Runs once per entry. onPageEnter must go first, because collect suspends for as long as the
    // screen stays composed. Each value emitted on openChat is passed to navigateTo.
    LaunchedEffect(Unit) {
        contactsViewModel.onPageEnter()
        contactsViewModel.openChat.collect { appState.navigateTo(it) }
    }
    // Each new search clears the sent marker and the request error, so state from a previous user
    // does not carry over.
    val search = {
        contactsViewModel.searchUserQuery = query
        sentTo = null
        applyError = null
        scope.launch { contactsViewModel.onSearchUser() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Search Users") },
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            Row {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text("Account or UID") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { search() }),
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = { search() }) { Icon(Icons.Default.Search, "Search") }
            }
            val user = state.searchedUser
            if (user != null) {
                // Friendship is judged against the loaded friend list, not against the search
                // result.
                val isFriend = state.friends.any { it.uid == user.uid }
                ListItem(
                    headlineContent = { Text(user.name) },
                    supportingContent = { Text(user.account) },
                    leadingContent = { Avatar(buildAvatarUrl(appState.imageBaseUrl, user.avatar), user.name) },
                    trailingContent = {
                        when {
                            // Order matters: a friend gets Message, the current user gets no
                            // button, and only then is the sent marker or Add Friend chosen.
                            isFriend -> TextButton(onClick = { onOpenChat(user.uid) }, content = messageButtonContent)
                            user.uid == appState.uid -> {}
                            sentTo == user.uid -> Text("Request sent")
                            else -> TextButton(onClick = {
                                scope.launch {
                                    try {
                                        applyFriend(contactsViewModel, user.uid)
                                        // Set only after applyFriend returns, so a failed request
                                        // keeps the Add Friend button and shows the error.
                                        sentTo = user.uid
                                    } catch (e: Exception) {
                                        applyError = e.message
                                    }
                                }
                            }) { Text("Add Friend") }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().clickable { onUserProfileClick(user.uid) },
                )
            } else if (state.searchDone) {
                // Shown only after a search has finished with no user; before any search, nothing
                // appears here.
                Text("No user found", Modifier.padding(top = 16.dp))
            }
            (applyError ?: state.error)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

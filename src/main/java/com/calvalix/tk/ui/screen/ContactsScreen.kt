package com.calvalix.tk.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Badge
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.calvalix.tk.ui.component.Avatar
import com.calvalix.tk.ui.component.buildAvatarUrl
import com.calvalix.tk.viewmodel.ContactsState

/** The friend list, with user search, friend requests and group creation; a tap opens the personal chat. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactsScreen(
    state: ContactsState,
    imageBaseUrl: String,
    onSearchClick: () -> Unit,
    onFriendApplyClick: () -> Unit,
    onContactClick: (peerId: String, friendName: String) -> Unit,
    onCreateGroup: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("Contacts") },
            actions = {
                IconButton(onClick = onSearchClick) { Icon(Icons.Default.Search, "Search users") }
                IconButton(onClick = onCreateGroup) { Icon(Icons.Default.GroupAdd, "Create group") }
            },
        )
        ListItem(
            headlineContent = { Text("New Friends") },
            leadingContent = { Icon(Icons.Default.PersonAdd, null) },
            trailingContent = { if (state.applies.isNotEmpty()) Badge { Text("${state.applies.size}") } },
            modifier = Modifier.clickable(onClick = onFriendApplyClick),
        )
        HorizontalDivider()
        LazyColumn {
            items(state.friends, key = { it.uid }) { friend ->
                ListItem(
                    headlineContent = { Text(friend.displayName) },
                    leadingContent = { Avatar(buildAvatarUrl(imageBaseUrl, friend.avatar), friend.displayName) },
                    modifier = Modifier.clickable { onContactClick(friend.uid, friend.displayName) },
                )
            }
        }
    }
}

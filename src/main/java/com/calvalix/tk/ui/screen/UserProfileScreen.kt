/*
 * Shows one user's profile and the actions the viewer may take on them. The user is fetched from
 * UserRepository when uid changes. Friendship, remark and block status are read from the shared
 * contacts view model's state, so they update as soon as that state reloads. Remark editing and
 * friend deletion go through confirmation dialogs driven by two boolean flags. Add, block, unblock
 * and remark changes are handed to callbacks, while deletion runs deleteFriend in this screen's
 * scope.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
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
import androidx.compose.ui.unit.dp
import com.calvalix.tk.LocalAppState
import com.calvalix.tk.deleteFriend
import com.calvalix.tk.dto.UserDto
import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.repository.ContactRepository
import com.calvalix.tk.repository.UserRepository
import com.calvalix.tk.ui.component.Avatar
import com.calvalix.tk.ui.component.buildAvatarUrl
import kotlinx.coroutines.launch

/**
 * A user's profile. Whether the user is a friend (and under which remark) or blocked is read from
 * the contacts view model, which the actions reload.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserProfileScreen(
    uid: String,
    userRepo: UserRepository,
    contactRepo: ContactRepository,
    myUid: String,
    onBack: () -> Unit,
    onOpenChat: (chatId: String, chatType: Int, chatName: String) -> Unit,
    onAddFriend: (uid: String) -> Unit,
    onSetRemark: (uid: String) -> Unit,
    onUpdateRemark: (uid: String, remark: String) -> Unit,
    onBlockUser: (uid: String) -> Unit,
    onUnblockUser: (uid: String) -> Unit,
) {
    val appState = LocalAppState.current
    val contactsVm = appState.contactsVm
    val state by contactsVm.contactsState.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed on uid, so opening another profile resets the fetched user and its error instead of
    // showing stale data.
    var user by remember(uid) { mutableStateOf<UserDto?>(null) }
    var loadError by remember(uid) { mutableStateOf<String?>(null) }
    // Plain flags, not keyed on uid; each one shows its dialog, drawn after the Scaffold.
    var showRemarkDialog by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }

    // A failure in getUser is caught so that loadFriends still runs; the friend and block states
    // can load even when the profile cannot.
    LaunchedEffect(uid) {
        try {
            user = userRepo.getUser(uid)
        } catch (e: Exception) {
            loadError = e.message
        }
        contactsVm.loadFriends()
    }

    // Recomputed on every state emission, so adding, deleting or blocking updates the buttons once
    // the view model reloads.
    val friend = state.friends.find { it.uid == uid }
    val blocked = state.blacklist.any { it.uid == uid }
    // A friend's display name wins over the fetched name. With neither, the title is empty, as it
    // is while loading.
    val shownName = friend?.displayName ?: user?.name.orEmpty()

    Scaffold(
        topBar = {
            TopAppBar(title = profileTitle, navigationIcon = { IconButton(onClick = onBack, content = backIcon) })
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val u = user
            // Until the user loads, or when the user has no avatar, a plain circle of the same 80
            // dp size holds the place.
            if (u == null || u.avatar.isEmpty()) {
                Surface(Modifier.size(80.dp), shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer, content = avatarBox)
            } else {
                Avatar(buildAvatarUrl(appState.imageBaseUrl, u.avatar), shownName, size = 80.dp)
            }
            Text(shownName, style = MaterialTheme.typography.titleLarge)
            if (u != null) {
                // When the friend has a remark, the fetched name is added below the shown name.
                if (friend != null && friend.remark.isNotEmpty()) Text(u.name)
                Text(u.account, style = MaterialTheme.typography.bodyMedium)
            }
            loadError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // No actions appear on one's own profile, nor before the user has loaded.
            if (uid != myUid && u != null) {
                val wide = Modifier.fillMaxWidth()
                // Friends get edit remark, message and delete; others get add friend and a
                // secondary message button.
                if (friend != null) {
                    OutlinedButton(onClick = { showRemarkDialog = true }, modifier = wide, content = editRemarkButtonContent)
                    Button(
                        onClick = { onOpenChat("", ChatType.PERSONAL.code, shownName) },
                        modifier = wide,
                        content = messageButtonContent,
                    )
                    OutlinedButton(onClick = { showDeleteDialog = true }, modifier = wide, content = deleteFriendButtonLabel)
                } else {
                    Button(onClick = { onAddFriend(uid) }, modifier = wide) { Text("Add Friend") }
                    OutlinedButton(
                        onClick = { onOpenChat("", ChatType.PERSONAL.code, shownName) },
                        modifier = wide,
                        content = messageButtonContentOther,
                    )
                }
                // Block state is independent of friendship, so either block button appears for
                // friends and others alike.
                if (blocked) {
                    OutlinedButton(onClick = { onUnblockUser(uid) }, modifier = wide, content = unblockButtonLabel)
                } else {
                    OutlinedButton(onClick = { onBlockUser(uid) }, modifier = wide, content = blockButtonLabel)
                }
            }
        }
    }

    if (showRemarkDialog) {
        // Remembered inside the if, so the text is dropped when the dialog closes, and reopening
        // starts again from the current remark.
        var remark by remember { mutableStateOf(friend?.remark.orEmpty()) }
        AlertDialog(
            onDismissRequest = { showRemarkDialog = false },
            title = editRemarkTitle,
            text = { OutlinedTextField(value = remark, onValueChange = { remark = it }, label = remarkTitle, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    showRemarkDialog = false
                    // A blank remark clears it.
                    if (remark.isBlank()) onSetRemark(uid) else onUpdateRemark(uid, remark.trim())
                }, content = saveButtonLabel)
            },
            dismissButton = { TextButton(onClick = { showRemarkDialog = false }, content = cancelButtonLabel) },
        )
    }

    // Confirming closes the dialog first, then runs deleteFriend in the screen's scope. That scope
    // is cancelled if the screen leaves composition.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = deleteFriendTitle,
            text = deleteFriendMessage,
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog = false
                    scope.launch { deleteFriend(contactsVm, uid, appState) }
                }, content = deleteButtonLabel)
            },
            dismissButton = { TextButton(onClick = { showDeleteDialog = false }, content = cancelDialogButtonLabel) },
        )
    }
}

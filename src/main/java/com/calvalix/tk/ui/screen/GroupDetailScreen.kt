/*
 * Renders the detail screen for one group or channel. On entry it loads the chat and the caller's
 * membership role. While loading, or if the load fails, the body shows only a spinner or an error.
 * The role then decides which edit controls appear. Each edit (avatar, name, announcement, mute
 * all) writes through ChannelRepository. Avatar, name and announcement edits then fetch the
 * channel again, so the header and rows show the stored values. Leave and delete only ask for
 * confirmation and then hand off to the caller's callbacks; this screen never removes the group
 * itself.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.ExitToApp
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calvalix.tk.dto.ChatDto
import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.repository.ChannelRepository
import com.calvalix.tk.repository.FileRepository
import com.calvalix.tk.ui.component.Avatar
import com.calvalix.tk.ui.component.ConfirmDialog
import com.calvalix.tk.ui.component.buildAvatarUrl
import com.calvalix.tk.ui.component.rememberFilePicker
import com.calvalix.tk.util.AppLog
import kotlinx.coroutines.launch

/**
 * Group/channel detail screen: avatar + name (tap avatar to change),
 * announcement editing, member count, invite, member/manage navigation,
 * mute all, leave/delete group.
 */
@Composable
fun GroupDetailScreen(
    chatId: String,
    chatType: ChatType,
    channelRepo: ChannelRepository,
    myUid: String,
    onBack: () -> Unit,
    onOpenGroupMembers: () -> Unit,
    onOpenInviteMembers: () -> Unit,
    onOpenInviteLinks: () -> Unit = {},
    onLeaveGroup: () -> Unit,
    onDissolveGroup: () -> Unit,
    imageBaseUrl: String = "",
    fileRepo: FileRepository? = null,
) {
    /** myUid's role in the group, loaded with the channel: 0=member, 1=admin, 2=owner. */
    var role by remember { mutableStateOf(0) }
    // role >= 1 means admin or owner (role=1 admin, role=2 owner)
    val canManage = role >= 1
    // Any role of 2 or above counts as owner. Only the owner gets the Delete button; every other
    // role, admins included, gets Leave instead.
    val isOwner = role >= 2
    // Stays null until the first load succeeds, so every read below falls back to "Group", 0
    // members or an empty notice.
    var channel by remember { mutableStateOf<ChatDto?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    // An empty string means no error. The body switches to the error text whenever it is
    // non-empty, after loading has finished.
    var error by remember { mutableStateOf("") }

    // Dialogs
    var showRenameDialog by remember { mutableStateOf(false) }
    // Each flag shows one dialog. The dialogs are composed before the Scaffold and sit over the
    // screen while their flag is true.
    var showNoticeDialog by remember { mutableStateOf(false) }
    var showLeaveDialog by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    // Kept apart from channel so the switch can change right after setMutedAll succeeds, without
    // fetching the channel again. It is seeded from channel during the load.
    var mutedAll by remember { mutableStateOf(false) }

    // Tied to this composition, so saves and uploads started from click handlers are cancelled if
    // the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Keyed on chatId, so a new chatId re-runs the load, clears an earlier error and shows the
    // spinner again. The same chatId does not reload across recompositions.
    LaunchedEffect(chatId) {
        isLoading = true
        error = ""
        try {
            // The channel is fetched before the member list. If getMembers throws, channel is
            // already set, but the error branch still hides the content.
            channel = channelRepo.getChannel(chatId)
            mutedAll = channel?.mutedAll ?: false
            // Role comes from this user's entry in the full member list. If myUid is absent, it
            // falls back to 0. For example, an entry with role 1 gives canManage true and isOwner
            // false.
            role = channelRepo.getMembers(chatId).find { it.uid == myUid }?.role ?: 0
        } catch (e: Exception) {
            AppLog.e("Group", "loadChannel failed", e)
            // An exception with a null message still produces a non-empty error, so the error
            // branch is always taken after a failure.
            error = e.message ?: "Failed to load"
        } finally {
            // Runs on success and failure alike, so the spinner never stays up after the load
            // ends.
            isLoading = false
        }
    }

    // File picker — launches OS file picker, returns bytes+name for upload
    val launchPicker = rememberFilePicker { bytes, fileName ->
        scope.launch {
            // With no FileRepository the picked file is dropped silently. The avatar is also not
            // clickable then, so this path is normally not reached.
            val repo = fileRepo ?: return@launch
            try {
                // The upload must finish first, because updateChannel needs the path it returns.
                val path = repo.uploadFile(bytes, fileName)
                channelRepo.updateChannel(chatId, avatar = path)
                // The channel is fetched again so the header shows the new avatar path. A failure
                // at any of the three steps is only logged: the old avatar stays and the user sees
                // no message.
                channel = channelRepo.getChannel(chatId)
            } catch (e: Exception) {
                AppLog.e("Group", "uploadAvatar failed", e)
            }
        }
    }

    // -- Rename dialog (admin only) --
    if (showRenameDialog) {
        // Remembered inside the if, so this state is created when the dialog opens and dropped
        // when it closes. Each opening starts again from the current channel name.
        var name by remember { mutableStateOf(channel?.name ?: "") }
        // Disables Save while a request is running, so repeated taps cannot send overlapping
        // updates.
        var saving by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { showRenameDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            saving = true
                            try {
                                // Save is disabled for a blank name, so the trimmed value is never
                                // empty. For example, "  Team  " is saved as "Team".
                                channelRepo.updateChannel(chatId, name = name.trim())
                                channel = channelRepo.getChannel(chatId)
                                // Closes only after the update and the fetch both succeed. On
                                // failure the dialog stays open with the typed text kept, so the
                                // user can try again.
                                showRenameDialog = false
                            } catch (e: Exception) {
                                AppLog.e("Group", "rename failed", e)
                            } finally {
                                saving = false
                            }
                        }
                    },
                    enabled = name.isNotBlank() && !saving,
                ) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { showRenameDialog = false }) { Text("Cancel") } },
            title = { Text("Group Name") },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Name") },
                    singleLine = true,
                )
            },
        )
    }

    // -- Announcement dialog (admin only) --
    if (showNoticeDialog) {
        // Like the rename dialog, this starts from the stored notice each time it opens and
        // forgets any unsaved text when closed.
        var notice by remember { mutableStateOf(channel?.notice ?: "") }
        var saving by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { showNoticeDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            saving = true
                            try {
                                // Save has no blank check here, so an empty or whitespace-only
                                // announcement is sent as "". That clears the notice and shows "No
                                // announcement".
                                channelRepo.updateChannel(chatId, notice = notice.trim())
                                channel = channelRepo.getChannel(chatId)
                                showNoticeDialog = false
                            } catch (e: Exception) {
                                AppLog.e("Group", "updateNotice failed", e)
                            } finally {
                                saving = false
                            }
                        }
                    },
                    enabled = !saving,
                ) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { showNoticeDialog = false }) { Text("Cancel") } },
            title = { Text("Announcement") },
            text = {
                OutlinedTextField(
                    value = notice,
                    onValueChange = { notice = it },
                    label = { Text("Announcement") },
                    maxLines = 6,
                    minLines = 3,
                )
            },
        )
    }

    // -- Leave group dialog --
    if (showLeaveDialog) {
        // The flag is cleared before the callback, so the dialog is gone even if the callback
        // navigates away. The leave itself is done by the caller.
        ConfirmDialog(
            title = "Leave Group",
            message = "Are you sure you want to leave this group?",
            confirmText = "Leave",
            onConfirm = { showLeaveDialog = false; onLeaveGroup() },
            onDismiss = { showLeaveDialog = false },
        )
    }

    // -- Delete group dialog --
    if (showDeleteDialog) {
        // Reached only from the owner-only Delete button. Dissolving the group is left entirely to
        // onDissolveGroup.
        ConfirmDialog(
            title = "Delete Group",
            message = "Are you sure you want to delete this group? This action cannot be undone.",
            confirmText = "Delete",
            onConfirm = { showDeleteDialog = false; onDissolveGroup() },
            onDismiss = { showDeleteDialog = false },
        )
    }

    // The top bar has an empty title and a text arrow as its back button, so the back action stays
    // visible in every state.
    Scaffold(topBar = { TopAppBar(title = { }, navigationIcon = { IconButton(onClick = onBack) { Text("←") } }) }) { padding ->
        when {
            // Loading is checked before error. A reload for a new chatId therefore shows the
            // spinner, not a stale error.
            isLoading -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            error.isNotEmpty() -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(error, color = MaterialTheme.colorScheme.error)
            }
            else -> Column(Modifier.fillMaxSize().padding(padding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // -- Header: avatar (tap to change for admin) + name --
                ListItem(
                    headlineContent = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The name and its edit pencil share one row. The pencil appears only
                            // for admins and owners.
                            Text(channel?.name ?: "Group", style = MaterialTheme.typography.titleMedium)
                            if (canManage) {
                                IconButton(onClick = { showRenameDialog = true }) {
                                    Icon(Icons.Outlined.Edit, contentDescription = "Edit group name", Modifier.size(18.dp))
                                }
                            }
                        }
                    },
                    supportingContent = { Text("${channel?.memberCount ?: 0} members") },
                    leadingContent = {
                        Box(
                            modifier = if (fileRepo != null && canManage) Modifier.combinedClickable(onClick = { launchPicker() }) else Modifier,
                            contentAlignment = Alignment.BottomEnd,
                        ) {
                            // The stored avatar path is combined with imageBaseUrl by
                            // buildAvatarUrl. A missing avatar is passed as an empty path.
                            val avatarUrl = buildAvatarUrl(imageBaseUrl, channel?.avatar ?: "")
                            Avatar(avatarUrl, channel?.name ?: "Group", isGroup = true, size = 48.dp)
                            // Uses the same condition as the Box's click modifier. The camera
                            // badge therefore shows exactly when tapping the avatar opens the
                            // picker.
                            if (fileRepo != null && canManage) {
                                Surface(Modifier.size(20.dp), shape = MaterialTheme.shapes.extraSmall, color = MaterialTheme.colorScheme.primary) {
                                    Icon(Icons.Outlined.PhotoCamera, contentDescription = "Change group avatar", Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onPrimary)
                                }
                            }
                        }
                    },
                )

                HorizontalDivider()

                // -- Members --
                ListItem(
                    headlineContent = { Text("Members") },
                    modifier = Modifier.clickable { onOpenGroupMembers() },
                    leadingContent = { Icon(Icons.Outlined.People, contentDescription = null) },
                    trailingContent = { Icon(Icons.Outlined.ChevronRight, contentDescription = null) },
                )

                // -- Invite members --
                ListItem(
                    headlineContent = { Text("Invite Members") },
                    modifier = Modifier.clickable { onOpenInviteMembers() },
                    leadingContent = { Icon(Icons.Outlined.PersonAdd, contentDescription = null) },
                )

                // -- Admin & members --
                // Allow admin/owner only (role >= 1)
                if (canManage) {
                    // This row calls onOpenInviteLinks, not a separate members callback. With the
                    // default no-op parameter, tapping it does nothing.
                    ListItem(
                        headlineContent = { Text("Admin & Members") },
                        supportingContent = { Text("Set roles, invite & remove members") },
                        modifier = Modifier.clickable { onOpenInviteLinks() },
                        leadingContent = { Icon(Icons.Outlined.AdminPanelSettings, contentDescription = null) },
                    )
                }

                HorizontalDivider()

                // -- Mute all members --
                // Allow admin/owner only (role >= 1)
                if (canManage) {
                    // The toggle and its trailing divider sit inside the same if. Plain members
                    // see neither, which avoids two dividers in a row.
                    ListItem(
                        headlineContent = { Text("Mute All") },
                        supportingContent = { Text("Only admins can speak when enabled") },
                        leadingContent = { Icon(Icons.Outlined.MicOff, contentDescription = null) },
                        trailingContent = {
                            Switch(
                                checked = mutedAll,
                                onCheckedChange = { on ->
                                    scope.launch {
                                        try {
                                            // The server call runs before the local state changes.
                                            // The switch only flips after success; on failure it
                                            // stays in its old position and the error is only
                                            // logged.
                                            channelRepo.setMutedAll(chatId, on)
                                            mutedAll = on
                                        } catch (e: Exception) {
                                            AppLog.e("Group", "setMutedAll failed", e)
                                        }
                                    }
                                },
                            )
                        },
                    )
                    HorizontalDivider()
                }

                // -- Announcement --
                ListItem(
                    headlineContent = {
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // The weight makes the label fill the row, which pushes the edit icon
                            // to the far end.
                            Text("Announcement", Modifier.weight(1f))
                            // Allow admin/owner only (role >= 1)
                            if (canManage) {
                                IconButton(onClick = { showNoticeDialog = true }) {
                                    Icon(Icons.Outlined.Edit, contentDescription = "Edit announcement", Modifier.size(16.dp))
                                }
                            }
                        }
                    },
                    supportingContent = {
                        val notice = channel?.notice ?: ""
                        if (notice.isNotEmpty()) {
                            // Long announcements are cut to three lines here. The full text is
                            // only visible in the edit dialog.
                            Text(notice, maxLines = 3)
                        } else {
                            // Half-alpha placeholder text, so an empty announcement reads
                            // differently from a real one.
                            Text("No announcement", color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f))
                        }
                    },
                    leadingContent = { Icon(Icons.Outlined.Campaign, contentDescription = null) },
                )

                HorizontalDivider()

                // The column fills the screen height, so this weighted spacer takes the leftover
                // space and pushes the Leave or Delete button to the bottom.
                Spacer(Modifier.weight(1f))

                // -- Leave / Delete --
                if (isOwner) {
                    // Filled error-colored button, shown only to the owner. It opens the delete
                    // confirmation rather than acting directly.
                    Button(
                        onClick = { showDeleteDialog = true },
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                    ) {
                        Icon(Icons.Outlined.Delete, contentDescription = null, Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Delete Group")
                    }
                } else {
                    // Outlined error-colored button for members and admins. It opens the leave
                    // confirmation before onLeaveGroup is called.
                    OutlinedButton(
                        onClick = { showLeaveDialog = true },
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    ) {
                        Icon(Icons.Outlined.ExitToApp, contentDescription = null, Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Leave Group")
                    }
                }
            }
        }
    }
}

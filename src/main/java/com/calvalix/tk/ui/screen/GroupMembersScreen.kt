/*
 * Loads a group's members with channelRepo.getMembers and lists each member with their role and
 * mute state. The user's own role comes from finding myUid in that list, so until the first load
 * finishes it is 0 and no actions appear. Mute, unmute and kick all go through act, which runs the
 * repository call and then reload. This way, the list is fetched again after every successful
 * change. Muting asks for confirmation through the muteTarget dialog, while unmute and kick act at
 * once. Every failure writes into one error string. The screen shows that string in place of the
 * list only while the list is empty.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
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
import com.calvalix.tk.dto.GroupMemberDto
import com.calvalix.tk.repository.ChannelRepository
import com.calvalix.tk.ui.component.Avatar
import com.calvalix.tk.ui.component.buildAvatarUrl
import com.calvalix.tk.util.AppLog
import kotlinx.coroutines.launch
import com.calvalix.tk.ui.screen.GroupMembersScreenLambdas as Lambdas

/** The members with their roles; admins and the owner may mute or kick those below them. */
@Composable
fun GroupMembersScreen(
    chatId: String,
    channelRepo: ChannelRepository,
    myUid: String,
    onBack: () -> Unit,
    imageBaseUrl: String,
) {
    // Replaced wholesale on every successful reload; a failed reload keeps the previous list.
    var members by remember { mutableStateOf<List<GroupMemberDto>>(emptyList()) }
    var error by remember { mutableStateOf("") }
    var muteTarget by remember { mutableStateOf<GroupMemberDto?>(null) }
    val scope = rememberCoroutineScope()
    // Roles are 2 owner, 1 admin and anything else member. If myUid is not in the list the role is
    // 0, which shows no actions.
    val myRole = members.find { it.uid == myUid }?.role ?: 0

    // Catches its own failures, so act's catch only ever sees failures thrown by the action
    // itself.
    suspend fun reload() {
        try {
            members = channelRepo.getMembers(chatId)
        } catch (e: Exception) {
            error = e.message ?: "Failed to load"
        }
    }

    // The action runs first and reload only after it. If the action throws, reload is skipped, the
    // list stays as it was, and the error is set.
    fun act(action: suspend () -> Unit) {
        scope.launch {
            try {
                action()
                reload()
            } catch (e: Exception) {
                AppLog.e("Group", "member action failed", e)
                error = e.message ?: "Failed"
            }
        }
    }
    // Keyed on chatId, so the load runs again if a different group's id is passed in.
    LaunchedEffect(chatId) { reload() }

    // The dialog appears only for muting. Confirming clears muteTarget first, then calls
    // muteMember with true.
    muteTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { muteTarget = null },
            title = Lambdas.muteMemberTitle,
            text = { Text(target.name) },
            confirmButton = {
                TextButton(onClick = { muteTarget = null; act { channelRepo.muteMember(chatId, target.uid, true) } }, content = Lambdas.muteButtonLabel)
            },
            dismissButton = { TextButton(onClick = { muteTarget = null }, content = Lambdas.cancelButtonLabel) },
        )
    }

    // The count tracks the loaded list: "Members (0)" before the first load succeeds.
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Members (${members.size})") },
            navigationIcon = { IconButton(onClick = onBack, content = Lambdas.backIcon) },
        )
    }) { padding ->
        if (error.isNotEmpty() && members.isEmpty()) {
            // The error takes the whole screen only when there is nothing to list.
            Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) { Text(error, color = MaterialTheme.colorScheme.error) }
        } else LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // Rows are keyed by uid, so each row's menuOpen stays with its member when the list
            // changes.
            items(members, key = { it.uid }) { m ->
                var menuOpen by remember { mutableStateOf(false) }
                ListItem(
                    leadingContent = { Avatar(buildAvatarUrl(imageBaseUrl, m.avatar), m.name) },
                    headlineContent = { Text(m.name) },
                    supportingContent = {
                        val role = when (m.role) { 2 -> "Owner"; 1 -> "Admin"; else -> "Member" }
                        Text(if (m.muted) "$role · Muted" else role)
                    },
                    // Only the owner and admins act, and only on members ranked below them.
                    trailingContent = if (myRole >= 1 && m.role < myRole) ({
                        // An owner (2) can act on admins (1) and members (0), while an admin can
                        // act only on members. Nobody gets actions on their own row, since their
                        // role is never below their own.
                        Box {
                            // The Box anchors the dropdown to this button.
                            IconButton(onClick = { menuOpen = true }, content = Lambdas.actionsIcon)
                            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                // A muted member gets Unmute, which acts at once; an unmuted
                                // member gets Mute, which goes through the dialog.
                                if (m.muted) {
                                    DropdownMenuItem(text = { Text("Unmute Member") }, onClick = {
                                        menuOpen = false
                                        act { channelRepo.muteMember(chatId, m.uid, false) }
                                    })
                                } else {
                                    // Only sets muteTarget; the dialog above performs the mute.
                                    DropdownMenuItem(text = Lambdas.muteMemberMenuText, onClick = { menuOpen = false; muteTarget = m })
                                }
                                // A kick has no confirmation step; reload then fetches the list
                                // again.
                                DropdownMenuItem(text = Lambdas.kickMenuText, onClick = {
                                    menuOpen = false
                                    act { channelRepo.kickMember(chatId, m.uid) }
                                })
                            }
                        }
                    }) else null,
                )
            }
        }
    }
}

/*
 * Draws one conversation row, with avatar, name, status icons, time, preview and unread badge, and
 * adds a long-press menu. Row and menu share the showMenu flag: a long press sets it, and each
 * menu item clears it before running its callback. All changes go out through the callbacks, and
 * the row keeps no other state.
 */
package com.calvalix.tk.ui.component.conversation

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calvalix.tk.dto.ConversationDto
import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.ui.component.Avatar
import com.calvalix.tk.ui.component.buildAvatarUrl
import com.calvalix.tk.util.formatMessageTimeShort

/** One row of the conversation list; a long press opens pin, mute and delete. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ConversationItemWithMenu(
    conversation: ConversationDto,
    onlineStatus: Map<String, Boolean>,
    imageBaseUrl: String,
    avatarUrl: String,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    onTogglePin: () -> Unit,
    onToggleMute: () -> Unit,
) {
    // Held per row and lost when the row leaves composition, so an open menu closes on
    // scroll-away.
    var showMenu by remember { mutableStateOf(false) }
    // With no chat name, the row shows at most the first 30 characters of chatId.
    val name = conversation.chatName.ifEmpty { conversation.chatId.take(30) }
    Box {
        // Pinned rows get a shaded background. The long press only opens the menu, and the tap is
        // passed through.
        Row(
            Modifier
                .fillMaxWidth()
                .then(if (conversation.isPinned) Modifier.background(MaterialTheme.colorScheme.surfaceVariant) else Modifier)
                .combinedClickable(onClick = onClick, onLongClick = { showMenu = true })
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatarUrl argument wins over the conversation's own avatar when it is not empty.
            Avatar(
                buildAvatarUrl(imageBaseUrl, avatarUrl.ifEmpty { conversation.avatar }),
                name,
                isGroup = conversation.chatType == ChatType.GROUP.code,
            )
            Spacer(Modifier.width(12.dp))
            // weight lets the text column take the width left after the avatar and spacer.
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The name takes the remaining width and ends in an ellipsis, so the icons and
                    // time stay visible.
                    Text(name, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                    if (conversation.isPinned) Icon(Icons.Default.PushPin, "已置顶", Modifier.size(14.dp))
                    if (conversation.isMuted) Icon(Icons.Default.NotificationsOff, "免打扰", Modifier.size(14.dp))
                    Text(formatMessageTimeShort(conversation.lastMsgTimestamp), style = MaterialTheme.typography.labelSmall)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A non-empty draft replaces the last message in the preview, gets a marker
                    // prefix and shows in the error colour.
                    val preview = if (conversation.draft.isNotEmpty()) "[草稿] ${conversation.draft}" else conversation.lastMessage
                    Text(
                        preview,
                        Modifier.weight(1f),
                        color = if (conversation.draft.isNotEmpty()) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Draws no badge for a count of zero.
                    if (conversation.unreadCount > 0) {
                        // Muted chats get a muted badge colour so unread counts stand out less.
                        val badge = if (conversation.isMuted) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.error
                        Box(Modifier.background(badge, CircleShape).padding(horizontal = 6.dp, vertical = 1.dp)) {
                            Text(
                                if (conversation.unreadCount > 99) "99+" else conversation.unreadCount.toString(),
                                color = MaterialTheme.colorScheme.onError,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }
        }
        // Each item closes the menu before calling its callback, so the menu is closed even if the
        // callback removes this row.
        DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
            DropdownMenuItem(text = { Text(if (conversation.isPinned) "取消置顶" else "置顶") }, onClick = { showMenu = false; onTogglePin() })
            DropdownMenuItem(text = { Text(if (conversation.isMuted) "取消免打扰" else "免打扰") }, onClick = { showMenu = false; onToggleMute() })
            DropdownMenuItem(text = { Text("删除") }, onClick = { showMenu = false; onDelete() })
        }
    }
}

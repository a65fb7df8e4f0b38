/*
 * Renders one message search hit as a clickable list row.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.calvalix.tk.dto.MessageSearchResult
import com.calvalix.tk.util.formatMessageTimeShort

/** One search hit: sender, text and time, with the chat name when searching across chats. */
@Composable
fun MessageSearchResultItem(result: MessageSearchResult, showChatName: Boolean, onClick: () -> Unit) {
    // A null overline drops the chat name line. Empty chat and sender names fall back to their
    // ids, and long message text is cut at two lines.
    ListItem(
        overlineContent = if (showChatName) ({ Text(result.chatName.ifEmpty { result.chatId }) }) else null,
        headlineContent = { Text(result.text, maxLines = 2) },
        supportingContent = { Text(result.senderName.ifEmpty { result.senderUid }) },
        trailingContent = { Text(formatMessageTimeShort(result.time)) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

package com.calvalix.tk.ui.screen

import androidx.compose.runtime.Composable
import com.calvalix.tk.dto.MessageSearchResult

/** One search hit: sender, text and time, with the chat name when searching across chats. */
@Composable
fun MessageSearchResultItem(result: MessageSearchResult, showChatName: Boolean, onClick: () -> Unit) {
    TODO()
}

package com.calvalix.tk.ui.screen

import androidx.compose.runtime.Composable
import com.calvalix.tk.viewmodel.SearchViewModel

/** Searches messages in all chats (chatId null) or in one; a result opens its chat at that message. */
@Composable
fun SearchMessagesScreen(
    viewModel: SearchViewModel,
    chatId: String?,
    chatName: String?,
    onBack: () -> Unit,
    onJumpToMessage: (chatId: String, chatTypeCode: Int, chatName: String, serverSeq: Long) -> Unit,
) {
    TODO()
}

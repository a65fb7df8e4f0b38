package com.calvalix.tk

import com.calvalix.tk.viewmodel.ChatViewModel

/**
 * Exceptions from loadMore reach the caller, unlike the draft and refresh helpers.
 */
internal suspend fun loadMoreChatHistory(chatVm: ChatViewModel) {
    chatVm.loadMore()
}

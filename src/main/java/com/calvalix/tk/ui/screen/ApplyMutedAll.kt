/*
 * Saves a group's mute-all flag through the repository, then copies it into Compose state.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.runtime.MutableState
import com.calvalix.tk.repository.ChannelRepository
import com.calvalix.tk.util.AppLog

private suspend fun applyMutedAll(
    channelRepo: ChannelRepository,
    chatId: String,
    newValue: Boolean,
    mutedAllState: MutableState<Boolean>
) {
    try {
        channelRepo.setMutedAll(chatId, newValue)
        // Runs only if the repository call returned, so a failure keeps the old value shown.
        mutedAllState.value = newValue
    } catch (e: Exception) {
        AppLog.e("Group", "setMutedAll failed", e)
    }
}

/*
 * Saves an edited channel name, raising a saving flag during the call and closing the edit dialog
 * only on success.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.runtime.MutableState
import com.calvalix.tk.dto.ChatDto
import com.calvalix.tk.repository.ChannelRepository
import com.calvalix.tk.util.AppLog

private suspend fun updateChannelName(
    channelRepo: ChannelRepository,
    chatId: String,
    isSavingState: MutableState<Boolean>,
    newNameState: MutableState<String>,
    channelState: MutableState<ChatDto?>,
    showEditNameDialogState: MutableState<Boolean>
) {
    isSavingState.value = true
    try {
        // Blank or whitespace-only input becomes null, e.g. "  " is sent as name = null.
        val name = newNameState.value.takeIf { it.isNotBlank() }
        val channel = channelRepo.updateChannel(chatId, name = name)
        channelState.value = channel
        showEditNameDialogState.value = false
    } catch (e: Exception) {
        AppLog.e("Group", "updateChannelName failed", e)
    }
    // Sits outside the try, so the flag clears after both success and a caught failure.
    isSavingState.value = false
}

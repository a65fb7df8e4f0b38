/*
 * Saves an edited channel notice, raising a saving flag during the call and closing the dialog
 * only on success.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.runtime.MutableState
import com.calvalix.tk.dto.ChatDto
import com.calvalix.tk.repository.ChannelRepository
import com.calvalix.tk.util.AppLog

private suspend fun updateChannelNotice(
    channelRepo: ChannelRepository,
    chatId: String,
    isSavingState: MutableState<Boolean>,
    newNoticeState: MutableState<String>,
    channelState: MutableState<ChatDto?>,
    showEditNoticeDialogState: MutableState<Boolean>
) {
    isSavingState.value = true
    try {
        // Unlike the name edit, blank text is passed through unchanged instead of becoming null.
        val notice = newNoticeState.value
        val channel = channelRepo.updateChannel(chatId, notice = notice)
        channelState.value = channel
        // Skipped when the update throws, so the dialog stays open.
        showEditNoticeDialogState.value = false
    } catch (e: Exception) {
        AppLog.e("Group", "updateChannelNotice failed", e)
    }
    isSavingState.value = false
}

/*
 * Uploads a group avatar and puts the channel the repository returns into Compose state; errors
 * are logged, not rethrown.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.runtime.MutableState
import com.calvalix.tk.dto.ChatDto
import com.calvalix.tk.repository.ChannelRepository
import com.calvalix.tk.repository.FileRepository
import com.calvalix.tk.util.AppLog

private suspend fun launchAvatarUpload(
    fileRepo: FileRepository?,
    bytes: ByteArray,
    fileName: String,
    channelRepo: ChannelRepository,
    chatId: String,
    channelState: MutableState<ChatDto?>
) {
    try {
        // A null file repository ends the call silently, before either upload and without logging.
        val repository = fileRepo ?: return
        repository.uploadImage(bytes, fileName)
        val channel = channelRepo.uploadGroupAvatar(chatId, bytes, fileName)
        channelState.value = channel
    } catch (e: Exception) {
        AppLog.e("Group", "uploadAvatar failed", e)
    }
}

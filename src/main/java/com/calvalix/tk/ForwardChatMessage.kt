/*
 * Forwards a message payload to a target channel through a separate chat view model built just for
 * that channel. The outcome is then written as a short text into a Compose state for the UI.
 */
package com.calvalix.tk

import androidx.compose.runtime.MutableState

import com.calvalix.tk.client.UserContext
import com.calvalix.tk.navigation.NavDestination
import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.viewmodel.ChatViewModel

/**
 * Forward a chat message to another conversation.
 */
internal suspend fun forwardChatMessage(
    targetChatType: Int,
    userContext: UserContext,
    targetChannelId: String,
    dest: NavDestination,
    forwardResult: MutableState<String?>,
) {
    // Converts the raw integer type code so the same ChatType is passed both to the view model and
    // to the send call.
    val chatType = ChatType.fromCode(targetChatType)
    val tempVm = ChatViewModel(
        userContext = userContext,
        chatId = targetChannelId,
        chatType = chatType,
    )
    // There is no catch here, so a non-Forward destination or a failing send throws to the caller
    // and leaves forwardResult unchanged.
    val fwdDest = dest as NavDestination.Forward
    val success = tempVm.sendForwardMessage(
        targetChannelId,
        chatType,
        fwdDest.payload,
    )
    forwardResult.value = if (success) "Message forwarded" else "Forward failed"
}

/*
 * Opens the chat with the user in a UserProfile destination, using the channel that the repository
 * returns. If any exception occurs, it opens the chat from the caller's chatId, chatType and
 * chatName instead.
 */
package com.calvalix.tk

import com.calvalix.tk.navigation.NavDestination
import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.util.AppLog

/**
 * 确保与目标用户的个人会话存在，获取其 chatId，
 * 然后用它跳转到聊天页面。
 */
suspend fun ensurePersonalChannel(appState: AndroidAppState, dest: NavDestination, chatId: String, chatType: Int, chatName: String) {
    try {
        // The cast throws for any other destination, and the catch handles that like a repository
        // failure.
        val conv = appState.channelRepo.ensurePersonalChannel((dest as NavDestination.UserProfile).uid)
        // An empty repository name is replaced, so "" becomes chatName.
        val name = conv.name.ifEmpty { chatName }
        appState.navigateTo(
            NavDestination.Chat(
                conv.chatId,
                ChatType.fromCode(conv.chatType),
                name
            )
        )
    } catch (e: Exception) {
        AppLog.e("App", "ensurePersonalChannel failed", e)
        // 失败时回退到调用方传入的会话信息
        appState.navigateTo(
            NavDestination.Chat(
                chatId,
                ChatType.fromCode(chatType),
                chatName
            )
        )
    }
}

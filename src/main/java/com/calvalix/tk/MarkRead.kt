/*
 * Marks a chat read up to maxSeq, and logs any failure as a warning without rethrowing it.
 */
package com.calvalix.tk

import com.calvalix.tk.navigation.NavDestination
import com.calvalix.tk.util.AppLog
import com.calvalix.tk.viewmodel.ConversationViewModel

/**
 * 标记会话已读到指定序号。
 */
suspend fun markRead(model: ConversationViewModel, dest: NavDestination, maxSeq: Long) {
    try {
        // A destination other than Chat throws here, so markRead is skipped and only the warning
        // is logged.
        dest as NavDestination.Chat
        model.markRead(dest.chatId, maxSeq)
    } catch (e: Exception) {
        AppLog.w("App", "markRead failed", e)
    }
}

/*
 * Renders one chat list row: it takes the entry at an index, may draw a time separator, then draws
 * the message bubble wired to the screen's callbacks. The lists, state and callbacks are captured
 * once in the constructor, and invoke is called per row index from a lazy list item. Link taps
 * write a URL into one of two shared MutableStates. Video bodies set the playing video URL and all
 * other bodies set the full-screen image URL, so other parts of the screen can react to these
 * values.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calvalix.tk.audio.VoicePlayer
import com.calvalix.tk.database.LocalMessage
import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.protocol.payload.Message
import com.calvalix.tk.protocol.payload.VideoBody
import com.calvalix.tk.ui.component.chat.MessageBubble
import com.calvalix.tk.ui.component.chat.TimeSeparator
import com.calvalix.tk.util.shouldShowTimeSeparator
import com.calvalix.tk.viewmodel.ChatState

/**
 * The items and state.messages lists are separate lists. Rows are picked from items, but the
 * separator check uses the message's position in state.messages.
 */
internal class ChatMessageItemContent(
    private val items: List<Any>,
    private val state: ChatState,
    private val myUid: String?,
    private val chatType: ChatType,
    private val imageBaseUrl: String,
    private val onRevokeMessage: (Long) -> Unit,
    private val onDeleteMessage: (String, Long) -> Unit,
    private val onSetReply: (Message) -> Unit,
    private val onForward: (Message) -> Unit,
    private val onSetEdit: (Message) -> Unit,
    private val onRetrySend: ((String) -> Unit)?,
    private val onFileDownload: (Message) -> Unit,
    private val voicePlayer: VoicePlayer,
    private val messageMap: Map<String, LocalMessage>,
    private val fullScreenImageUrlState: MutableState<String?>,
    private val playingVideoUrlState: MutableState<String?>
) {
    /**
     * Precondition: index must be within items, and that entry must be a LocalMessage.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The as cast throws ClassCastException for any other entry type, and a bad index throws
        // IndexOutOfBoundsException.
        val message = items[index] as LocalMessage
        // indexOf is a linear, equals-based scan that returns the first match. If the message is
        // absent it returns -1, so both checks below fail and no separator is drawn. For example,
        // at position 2 the timestamps of messages[1] and messages[2] are compared.
        val msgIndex = state.messages.indexOf(message)
        // The first message always gets a time separator; later ones only when shouldShowTimeSeparator agrees
        if (msgIndex == 0 || (msgIndex > 0 && shouldShowTimeSeparator(
                state.messages[msgIndex - 1].timestamp, message.timestamp
            ))
        ) {
            // The separator is emitted in the same item as the bubble, before it, so the two
            // scroll as one row.
            TimeSeparator(timestamp = message.timestamp)
        }
        // An unknown sender gets an empty name, shown above others' messages in a group only.
        // A null messageId is passed to delete as "". onRetry stays null when onRetrySend is null.
        // A quoted id missing from messageMap throws, which the renderer takes as not loaded.
        MessageBubble(
            localMsg = message,
            senderName = state.senderNames[message.senderUid] ?: "",
            isSelf = message.senderUid == myUid,
            showSenderName = chatType == ChatType.GROUP,
            readSeq = state.readSeq,
            imageBaseUrl = imageBaseUrl,
            onRevoke = { onRevokeMessage(message.serverSeq) },
            onDelete = { onDeleteMessage(message.messageId ?: "", message.serverSeq) },
            onReply = { onSetReply(message.message) },
            onForward = { onForward(message.message) },
            onEdit = { onSetEdit(message.message) },
            onRetry = onRetrySend?.let {{ it(message.clientMsgNo) }},
            onLinkClick = { url ->
                if (message.body is VideoBody) playingVideoUrlState.value = url else fullScreenImageUrlState.value = url
            },
            onFileClick = { onFileDownload(message.message) },
            voicePlayer = voicePlayer,
            buildMessage = { messageId -> messageMap.getValue(messageId).message })

    }
}

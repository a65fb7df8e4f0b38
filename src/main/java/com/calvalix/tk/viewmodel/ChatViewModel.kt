package com.calvalix.tk.viewmodel

import com.calvalix.tk.client.UserContext
import com.calvalix.tk.database.LocalMessage
import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.protocol.payload.Message
import com.calvalix.tk.protocol.payload.MessageBody
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.io.File

/**
 * readSeq: the peer's read position (my messages up to it show a double tick);
 * downloadedFiles: messageId -> local path of a downloaded file.
 */
data class ChatState(
    val messages: List<LocalMessage> = emptyList(),
    val senderNames: Map<String, String> = emptyMap(),
    val readSeq: Long = 0,
    val isLoading: Boolean = false,
    val hasMore: Boolean = true,
    val replyingTo: Message? = null,
    val editingMessage: Message? = null,
    val typingUid: String? = null,
    val isRecording: Boolean = false,
    val scrollToSeq: Long? = null,
    val downloadedFiles: Map<String, String> = emptyMap(),
    val error: String? = null,
)

/** One chat: its messages from the local cache, sends, actions and voice recording. readSeq: my own read position. */
class ChatViewModel(
    private val userContext: UserContext,
    private val chatId: String,
    private val chatType: ChatType,
    readSeq: Long = 0,
    scrollToSeq: Long? = null,
) {
    private val _state = MutableStateFlow(ChatState(scrollToSeq = scrollToSeq))
    val state: StateFlow<ChatState> = _state

    suspend fun loadMessages(): Unit = TODO()

    suspend fun loadMore(): Unit = TODO()

    suspend fun loadAround(seq: Long): Unit = TODO()

    fun onNewMessage(message: Message): Unit = TODO()

    fun onTypingReceived(chatId: String, senderUid: String): Unit = TODO()

    fun onEditReceived(chatId: String, messageId: String, newText: String, editedAt: Long): Unit = TODO()

    fun onReadReceived(chatId: String, readSeq: Long): Unit = TODO()

    /** Reports that I have read up to seq. */
    suspend fun markRead(messageId: String, seq: Long): Unit = TODO()

    suspend fun sendText(text: String): Unit = TODO()

    suspend fun sendReply(text: String, replyToMsgId: String, replyToUid: String, replyToName: String, replyToType: Int): Unit = TODO()

    suspend fun sendImage(bytes: ByteArray, fileName: String): Unit = TODO()

    /** A video file (by its extension) goes as a video message. */
    suspend fun sendFile(bytes: ByteArray, fileName: String): Unit = TODO()

    suspend fun sendVideoMessage(bytes: ByteArray, fileName: String): Unit = TODO()

    suspend fun sendVoice(bytes: ByteArray, duration: Int, transcribe: Boolean): Unit = TODO()

    suspend fun sendForwardMessage(targetChannelId: String, targetChatType: ChatType, payload: MessageBody): Boolean = TODO()

    suspend fun editMessage(newText: String): Unit = TODO()

    suspend fun recallMessage(message: Message): Unit = TODO()

    suspend fun deleteMessage(messageId: String): Unit = TODO()

    suspend fun retrySend(clientMsgNo: String): Unit = TODO()

    /** Saves the file of a message under the app files; null (and an error) when it fails. */
    suspend fun downloadFile(message: Message): File? = TODO()

    fun startRecording(): Unit = TODO()

    fun stopAndSendRecording(): Unit = TODO()

    fun cancelRecording(): Unit = TODO()

    fun setReplyingTo(message: Message?) {
        _state.value = _state.value.copy(replyingTo = message)
    }

    fun setEditingMessage(message: Message?) {
        _state.value = _state.value.copy(editingMessage = message)
    }

    fun clearScrollToSeq() {
        _state.value = _state.value.copy(scrollToSeq = null)
    }

    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }
}

/*
 * Holds the state of one open chat and turns user actions into session calls, with the local
 * message cache as the only source of what is listed. Every path ends in refresh, which rereads
 * the whole chat under a mutex and keeps messages from windowStart upward plus unsent ones. It
 * then swaps recalled messages for a recall notice and publishes them with sender names.
 * loadMessages must run first to set windowStart, and loadMore and loadAround lower it a page at a
 * time. Sends go through send, which refreshes around the session call, while recorder and
 * recordFile carry a voice recording from start to stop.
 */
package com.calvalix.tk.viewmodel

import android.graphics.BitmapFactory
import android.media.MediaRecorder
import android.os.Build
import com.calvalix.tk.client.UserContext
import com.calvalix.tk.database.AppDatabase
import com.calvalix.tk.database.LocalMessage
import com.calvalix.tk.dto.ConversationDto
import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.protocol.PacketType
import com.calvalix.tk.protocol.payload.EditBody
import com.calvalix.tk.protocol.payload.FileBody
import com.calvalix.tk.protocol.payload.ImageBody
import com.calvalix.tk.protocol.payload.Message
import com.calvalix.tk.protocol.payload.MessageBody
import com.calvalix.tk.protocol.payload.ReplyBody
import com.calvalix.tk.protocol.payload.RevokeBody
import com.calvalix.tk.protocol.payload.TextBody
import com.calvalix.tk.protocol.payload.VideoBody
import com.calvalix.tk.protocol.payload.VoiceBody
import com.calvalix.tk.repository.FileRepository
import com.calvalix.tk.util.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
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

/**
 * One chat: its messages read from the local cache, sends, actions and voice recording.
 * readSeq is my own read position; only later seqs are reported read. The list shows the cached
 * messages from [windowStart] on (load-more lowers it) plus the unsent ones; edits and typing are
 * not shown as messages, and a recalled message shows as a recall notice.
 */
class ChatViewModel(
    private val userContext: UserContext,
    private val chatId: String,
    private val chatType: ChatType,
    readSeq: Long = 0,
    scrollToSeq: Long? = null,
) {
    /**
     * The view model starts in the loading state, and it keeps the caller's scroll target until
     * loadMessages checks whether that seq can be found.
     */
    private val _state = MutableStateFlow(ChatState(isLoading = true, scrollToSeq = scrollToSeq))
    val state: StateFlow<ChatState> = _state

    /**
     * This is a getter, so every use reads the cache currently held by userContext.
     */
    private val cache get() = userContext.localCache
    private val fileRepo = FileRepository(userContext)
    /**
     * With SupervisorJob, one failing launch doesn't cancel the other refresh, typing or voice
     * jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * This is the lowest serverSeq shown; cached messages with a positive seq below it stay
     * hidden. At 0, before any load, every cached message passes the filter.
     */
    private var windowStart = 0L
    /**
     * This is the highest seq already reported as read. markRead sends only seqs above it.
     */
    private var reportedReadSeq = readSeq
    private var typingJob: Job? = null
    private var recorder: MediaRecorder? = null
    private var recordFile: File? = null
    /**
     * This is the wall-clock start of the current recording, and the voice duration is counted
     * from it.
     */
    private var recordStartedAt = 0L

    /** Shows the cache at once, then the newest page from the server once connected (waiting a little for it). */
    suspend fun loadMessages() {
        _state.update { it.copy(isLoading = true) }
        // The first pass shows the newest cached page before any network call, so the screen isn't
        // empty while the server is slow.
        windowStart = newestPageStart()
        refresh()
        // A failed conversation fetch counts as 0, so the cached or already known read position
        // wins in the maxOf below.
        val peerRead = try {
            userContext.apiClient.get<ConversationDto>("/api/conversations/$chatId").peerReadSeq
        } catch (e: Exception) {
            0L
        }
        val cachedRead = withContext(Dispatchers.IO) { cache.getPeerReadSeq(chatId) }
        _state.update { it.copy(readSeq = maxOf(it.readSeq, peerRead, cachedRead)) }
        // The wait for a connection is at most CONNECT_WAIT_MS. On timeout the code carries on,
        // and the history call may then fail into the catch, which leaves the cache on screen.
        withTimeoutOrNull(CONNECT_WAIT_MS) { userContext.connectionState.first { it == UserContext.ConnectionState.CONNECTED } }
        try {
            // Offset 0 asks for the newest page. Only hasMore is taken from the answer; the
            // messages themselves are read back from the cache by refresh.
            val result = userContext.loadHistory(chatId, 0, PAGE)
            _state.update { it.copy(hasMore = result.hasMore) }
        } catch (e: Exception) {
            AppLog.w("Chat", "history of $chatId failed, showing the cache", e)
        }
        // The start is recomputed because the server page may have brought newer messages, which
        // moves the start of the newest page upward.
        windowStart = newestPageStart()
        refresh()
        // A pending scroll target pulls in older pages until it is reached; if it can't be found,
        // it is cleared.
        _state.value.scrollToSeq?.let { loadAround(it) }
        _state.update { it.copy(isLoading = false) }
    }

    /** The page of history before the oldest message shown. */
    suspend fun loadMore() {
        // At 1 or below there is nothing older to ask for, so hasMore is switched off and no
        // request is made.
        if (!_state.value.hasMore || windowStart <= 1) {
            _state.update { it.copy(hasMore = false) }
            return
        }
        try {
            val result = userContext.loadHistory(chatId, windowStart, PAGE)
            // The new start is the oldest of up to PAGE cached messages before the old start. For
            // example, with windowStart 41 and seqs 21 to 40 cached, it becomes 21. If nothing
            // older is cached, it stays the same, and loadAround reads that as no progress.
            windowStart = withContext(Dispatchers.IO) {
                cache.getMessagesBeforeSeq(chatId, windowStart, PAGE.toLong()).lastOrNull()?.serverSeq ?: windowStart
            }
            _state.update { it.copy(hasMore = result.hasMore) }
        } catch (e: Exception) {
            fail("加载历史失败", e)
        }
        // This runs after success and after failure, so the shown list always matches the current
        // windowStart.
        refresh()
    }

    /** Loads history down to seq and makes it the scroll target; a seq that can't be found is dropped. */
    suspend fun loadAround(seq: Long) {
        // The loop stops when seq is inside the window, when no more history exists, or when a
        // page left windowStart unchanged; without that last check it could loop forever.
        while (windowStart > seq && _state.value.hasMore) {
            val before = windowStart
            loadMore()
            if (windowStart == before) break
        }
        // The target must be among the shown messages. If it isn't, it is cleared so that the
        // screen doesn't keep waiting to scroll to it.
        val found = _state.value.messages.any { it.serverSeq == seq }
        _state.update { it.copy(scrollToSeq = if (found) seq else null) }
    }

    fun onNewMessage(message: Message) {
        if (message.chatId != chatId) return
        scope.launch {
            // A message from whoever was shown as typing ends the typing hint at once, instead of
            // waiting for the timer.
            if (_state.value.typingUid == message.senderUid) _state.update { it.copy(typingUid = null) }
            refresh()
        }
    }

    fun onTypingReceived(chatId: String, senderUid: String) {
        // Typing events for other chats and echoes of my own typing are ignored.
        if (chatId != this.chatId || senderUid == userContext.uid) return
        _state.update { it.copy(typingUid = senderUid) }
        // Each new typing event restarts the timer, so the hint stays until TYPING_SHOWN_MS after
        // the last event.
        typingJob?.cancel()
        typingJob = scope.launch {
            delay(TYPING_SHOWN_MS)
            _state.update { it.copy(typingUid = null) }
        }
    }

    /** The edit is already in the cache; the list is read again. */
    fun onEditReceived(chatId: String, messageId: String, newText: String, editedAt: Long) {
        if (chatId == this.chatId) scope.launch { refresh() }
    }

    fun onReadReceived(chatId: String, readSeq: Long) {
        // maxOf keeps the peer's read position from moving back on an older or repeated receipt.
        if (chatId == this.chatId) _state.update { it.copy(readSeq = maxOf(it.readSeq, readSeq)) }
    }

    /** Reports that I have read up to seq. */
    suspend fun markRead(messageId: String, seq: Long) {
        val before = reportedReadSeq
        if (seq <= before) return
        // The position is raised before the call, so a second call with the same seq during the
        // request returns early. A failure puts the old value back so that the seq can be reported
        // again.
        reportedReadSeq = seq
        try {
            userContext.markRead(chatId, seq)
        } catch (e: Exception) {
            reportedReadSeq = before
            AppLog.w("Chat", "markRead $messageId failed", e)
        }
    }

    suspend fun sendText(text: String) {
        send(TextBody(text, emptyList()))
    }

    suspend fun sendReply(text: String, replyToMsgId: String, replyToUid: String, replyToName: String, replyToType: Int) {
        // The reply bar is cleared only when the send succeeded, so a failed reply keeps its
        // target for another try.
        if (send(ReplyBody(text, replyToMsgId, replyToUid, replyToName, replyToType))) setReplyingTo(null)
    }

    suspend fun sendImage(bytes: ByteArray, fileName: String) {
        val path = upload(bytes, fileName) ?: return
        // inJustDecodeBounds reads only the size, without decoding pixels. For bytes that aren't a
        // decodable image the size comes back negative, and coerceAtLeast turns it into 0.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        send(ImageBody(path, bounds.outWidth.coerceAtLeast(0), bounds.outHeight.coerceAtLeast(0), bytes.size.toLong()))
    }

    /** A video file (by its extension) goes as a video message. */
    suspend fun sendFile(bytes: ByteArray, fileName: String) {
        // The extension is matched in lower case, so clip.MP4 goes as a video. A name with no dot
        // gives an empty extension and goes as a plain file.
        if (fileName.substringAfterLast('.', "").lowercase() in VIDEO_EXTENSIONS) return sendVideoMessage(bytes, fileName)
        val path = upload(bytes, fileName) ?: return
        send(FileBody(path, fileName, bytes.size.toLong()))
    }

    suspend fun sendVideoMessage(bytes: ByteArray, fileName: String) {
        val path = upload(bytes, fileName) ?: return
        send(VideoBody(path, 0, 0, bytes.size.toLong(), 0, null))
    }

    /** duration in seconds; the server offers no transcription, so transcribe changes nothing. */
    suspend fun sendVoice(bytes: ByteArray, duration: Int, transcribe: Boolean) {
        // The upload name is built from the current time, because recorded bytes come with no name
        // of their own.
        val path = upload(bytes, "voice_${System.currentTimeMillis()}.m4a") ?: return
        send(VoiceBody(path, duration, bytes.size.toLong()))
    }

    suspend fun sendForwardMessage(targetChannelId: String, targetChatType: ChatType, payload: MessageBody): Boolean =
        try {
            // The target is another chat, so this list isn't refreshed. A failure is only logged
            // and returned as false, and it never sets the shown error.
            userContext.sendMessage(targetChannelId, targetChatType, payload)
            true
        } catch (e: Exception) {
            AppLog.w("Chat", "forward failed", e)
            false
        }

    /** Sends the new text of the message being edited; the session applies it to the cache once accepted. */
    suspend fun editMessage(newText: String) {
        val target = _state.value.editingMessage ?: return
        // Edit mode ends only when the edit was sent; after a failure the message stays selected
        // for editing.
        if (send(EditBody(target.messageId, newText, System.currentTimeMillis()))) setEditingMessage(null)
    }

    suspend fun recallMessage(message: Message) {
        send(RevokeBody(message.messageId))
    }

    /** Hides the message on this device; the cache keeps it hidden when history brings it again. */
    suspend fun deleteMessage(messageId: String) {
        if (messageId.isEmpty()) return
        withContext(Dispatchers.IO) { cache.markLocalDeleted(messageId) }
        refresh()
    }

    /** Sends a failed message again under its own client number. */
    suspend fun retrySend(clientMsgNo: String) {
        val failed = _state.value.messages.find { it.clientMsgNo == clientMsgNo } ?: return
        // The body is taken from the shown list, so only a message that is currently listed can be
        // sent again.
        send(failed.body, clientMsgNo)
    }

    /** Saves the file of a message under the app files; null (and an error) when it fails. */
    suspend fun downloadFile(message: Message): File? {
        // Only file, image, video and voice bodies have something to download. Image, video and
        // voice files are named after the last segment of their URL; for example, a/b/c.jpg gives
        // c.jpg.
        val (url, name) = when (val body = message.body) {
            is FileBody -> body.url to body.fileName
            is ImageBody -> body.url to body.url.substringAfterLast('/')
            is VideoBody -> body.url to body.url.substringAfterLast('/')
            is VoiceBody -> body.url to body.url.substringAfterLast('/')
            else -> return null
        }
        return try {
            val bytes = fileRepo.download(url)
            val file = withContext(Dispatchers.IO) {
                val dir = File(AppDatabase.appContext.filesDir, "downloads").apply { mkdirs() }
                // File(name).name keeps only the last path part, so a name that holds slashes
                // still lands inside downloads. writeBytes replaces any file already there with
                // the same name.
                File(dir, File(name).name).apply { writeBytes(bytes) }
            }
            // The map is keyed by message id, so downloading the same message again replaces its
            // stored path.
            _state.update { it.copy(downloadedFiles = it.downloadedFiles + (message.messageId to file.path)) }
            file
        } catch (e: Exception) {
            fail("下载失败", e)
            null
        }
    }

    fun startRecording() {
        // Only one recording runs at a time, and a second start is ignored.
        if (recorder != null) return
        val context = AppDatabase.appContext
        val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        try {
            @Suppress("DEPRECATION")
            val rec = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else MediaRecorder()
            // MediaRecorder needs this order: source, format, encoder, output file, then prepare
            // and start. The fields are set only after start succeeded.
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setOutputFile(file.path)
            rec.prepare()
            rec.start()
            recorder = rec
            recordFile = file
            recordStartedAt = System.currentTimeMillis()
            _state.update { it.copy(isRecording = true) }
        } catch (e: Exception) {
            // On failure the partly written file is removed and recorder stays null, so a later
            // start can try again.
            file.delete()
            fail("无法录音", e)
        }
    }

    fun stopAndSendRecording() {
        val file = stopRecorder() ?: return
        // The duration is in whole seconds, at least 1. A 400 ms tap gives 0, which is raised to
        // 1, and 2.9 s gives 2.
        val duration = ((System.currentTimeMillis() - recordStartedAt) / 1000).toInt().coerceAtLeast(1)
        scope.launch {
            val bytes = try {
                file.readBytes()
            } catch (e: Exception) {
                fail("录音失败", e)
                return@launch
            } finally {
                // The temporary file is deleted both when the read worked and when it failed;
                // after a successful read, the bytes are already in memory for the send.
                file.delete()
            }
            sendVoice(bytes, duration, false)
        }
    }

    fun cancelRecording() {
        // This stops the recording and throws the file away. It does nothing when no recording is
        // running.
        stopRecorder()?.delete()
    }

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

    private fun stopRecorder(): File? {
        val rec = recorder ?: return null
        // MediaRecorder.stop throws when hardly any audio was captured. The exception is ignored
        // so that release and the state reset still happen.
        runCatching { rec.stop() }
        rec.release()
        recorder = null
        _state.update { it.copy(isRecording = false) }
        // The file is handed to the caller and forgotten here, so a second stop returns null.
        return recordFile.also { recordFile = null }
    }

    /** The session caches the message (SENDING, then SENT or FAILED); false and an error when it failed. */
    private suspend fun send(body: MessageBody, clientMsgNo: String = UserContext.newClientMsgNo()): Boolean {
        // A refresh 150 ms in shows the pending message while a slow send is still running. A
        // quick send cancels it before it fires.
        val refreshing = scope.launch { delay(150); refresh() }
        return try {
            userContext.sendMessage(chatId, chatType, body, clientMsgNo)
            true
        } catch (e: Exception) {
            fail("发送失败", e)
            false
        } finally {
            refreshing.cancel()
            // This runs on both success and failure, so the message's final status is read back
            // from the cache.
            refresh()
        }
    }

    private val refreshLock = Mutex()

    /** The seq of the oldest of the newest page in the cache; 0 when none. */
    private suspend fun newestPageStart(): Long = withContext(Dispatchers.IO) {
        // Long.MAX_VALUE takes the newest PAGE cached messages. For example, with seqs 1 to 50
        // cached and PAGE 20, the start is 31.
        cache.getMessagesBeforeSeq(chatId, Long.MAX_VALUE, PAGE.toLong()).lastOrNull()?.serverSeq ?: 0
    }

    private suspend fun upload(bytes: ByteArray, fileName: String): String? =
        try {
            // The server path of the upload is returned. On failure the error is recorded and null
            // comes back, so callers simply return.
            fileRepo.uploadFile(bytes, fileName)
        } catch (e: Exception) {
            fail("上传失败", e)
            null
        }

    private fun fail(what: String, e: Exception) {
        AppLog.w("Chat", what, e)
        // The shown error is the action name, followed by the exception text when the exception
        // has one.
        _state.update { it.copy(error = e.message?.let { m -> "$what: $m" } ?: what) }
    }

    /** Reads the shown messages back from the cache; one at a time, so an older read can't land last. */
    private suspend fun refresh() = refreshLock.withLock {
        val (messages, names) = withContext(Dispatchers.IO) {
            // The whole chat is read every time; windowStart limits only what is shown, not what
            // is read.
            val all = cache.getMessages(chatId, Long.MAX_VALUE)
            // The targets of every recall in the chat are collected, even though the recall
            // packets themselves are not shown; a recall of m1 makes m1 show as a recall notice.
            val recalled = all.mapNotNull { (it.body as? RevokeBody)?.targetMessageId }.toSet()
            // Unsent messages (seq 0 or less) are always kept, and edit, typing and recall packets
            // are dropped.
            val shown = all
                .filter { it.packetType !in NOT_SHOWN && (it.serverSeq <= 0 || it.serverSeq >= windowStart) }
                .map { if (it.messageId in recalled) it.copy(message = it.message.copy(body = RevokeBody(it.messageId))) else it }
            // Names are looked up once per distinct sender. Unknown or empty names are left out,
            // so the map may lack an entry for a sender.
            val names = shown.map { it.senderUid }.distinct()
                .mapNotNull { uid -> cache.getUserName(uid)?.takeIf { it.isNotEmpty() }?.let { uid to it } }.toMap()
            shown to names
        }
        _state.update { it.copy(messages = messages, senderNames = names) }
    }

    companion object {
        /**
         * The same size is used for server history pages and for cache windows.
         */
        private const val PAGE = 20
        private const val TYPING_SHOWN_MS = 5000L
        private const val CONNECT_WAIT_MS = 10_000L
        private val NOT_SHOWN = setOf(PacketType.EDIT, PacketType.TYPING, PacketType.REVOKE)
        private val VIDEO_EXTENSIONS = setOf("mp4", "mov", "m4v", "3gp", "webm", "mkv")
    }
}

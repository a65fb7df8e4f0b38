/*
 * Runs one logged-in session: it owns the TCP connection and reconnects after drops. Every packet
 * the reader thread hands over passes through an unbounded channel to a single coroutine, which
 * writes the local cache and calls listeners. Requests that expect a reply, namely sends and
 * history pages, register a CompletableDeferred before sending, keyed by client message number or
 * by chat and sequence, and the handler completes it when the answer arrives. Drops, kicks and
 * destroy fail every pending wait at once instead of leaving it to time out. destroy must be the
 * last call, since it stops reconnects and closes the channel, scope and cache.
 */
package com.calvalix.tk.client

import androidx.compose.runtime.staticCompositionLocalOf
import com.calvalix.tk.database.Conversations
import com.calvalix.tk.database.LocalCache
import com.calvalix.tk.database.SendStatus
import com.calvalix.tk.dto.DeviceDto
import com.calvalix.tk.dto.UserDto
import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.payload.AuthPayload
import com.calvalix.tk.protocol.payload.CmdPayload
import com.calvalix.tk.protocol.payload.DisconnectSignal
import com.calvalix.tk.protocol.payload.EditBody
import com.calvalix.tk.protocol.payload.HistoryLoadEndPayload
import com.calvalix.tk.protocol.payload.HistoryLoadPayload
import com.calvalix.tk.protocol.payload.Message
import com.calvalix.tk.protocol.payload.MessageBody
import com.calvalix.tk.protocol.payload.MessageHeader
import com.calvalix.tk.protocol.payload.SendAckPayload
import com.calvalix.tk.protocol.payload.SyncEventPacket
import com.calvalix.tk.protocol.payload.TypingBody
import com.calvalix.tk.storage.TokenStorage
import com.calvalix.tk.util.AppLog
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/** The session of the logged-in user, for the screens below MainAppContent. */
val LocalUserContext = staticCompositionLocalOf<UserContext> { error("no UserContext") }

/**
 * One logged-in user: the TCP connection, listeners, the local cache and sends.
 * Received packets are applied in arrival order on one coroutine; listeners are called from it.
 */
class UserContext(
    val accessToken: String,
    val uid: String,
    initialUser: UserDto,
    val apiClient: ApiClient,
    val tokenStorage: TokenStorage,
) {
    enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED }

    private val _currentUser = MutableStateFlow(initialUser)
    val currentUser: StateFlow<UserDto> = _currentUser.asStateFlow()
    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()
    val localCache: LocalCache = LocalCache(uid)

    /**
     * Supplies the last event id sent with each auth, and applies sync events.
     */
    private val syncManager = EventSyncManager(this)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Unlimited, so trySend from the reader thread never waits or drops while the channel is open.
     * After destroy closes it, packets are dropped.
     */
    private val inbox = Channel<IProto>(Channel.UNLIMITED)
    /**
     * Numbers the sent messages in order for this session; typing messages do not draw from it.
     */
    private val clientSeq = AtomicLong(0)

    /**
     * Replaced on every connection attempt. Callbacks from an older connection are ignored by
     * comparing against it.
     */
    @Volatile private var connection: TcpConnection? = null
    @Volatile private var authWait: CompletableDeferred<Unit>? = null
    /** Set by destroy, a kick or a refused auth: no more reconnects. */
    @Volatile private var stopped = false
    /**
     * Set only by destroy. Once it is set, callbacks stop reaching the UI and the closed cache is
     * no longer written.
     */
    @Volatile private var destroyed = false

    private var onForceLogout: () -> Unit = {}
    private var onVersionUnsupported: (String) -> Unit = {}
    private val messageListeners = CopyOnWriteArrayList<(Message) -> Unit>()
    private val typingListeners = CopyOnWriteArrayList<(String, String, Byte) -> Unit>()
    private val editListeners = CopyOnWriteArrayList<(String, String, String, Long) -> Unit>()
    private val readListeners = CopyOnWriteArrayList<(String, Long) -> Unit>()
    private val pendingAcks = ConcurrentHashMap<String, CompletableDeferred<SendAckPayload>>()
    /** (chatId, beforeSeq) of the history pages asked for and not yet ended. */
    private val historyWaits = ConcurrentHashMap<Pair<String, Long>, CompletableDeferred<HistoryLoadEndPayload>>()

    private val listener = object : ConnectionListener {
        override fun onConnected(conn: TcpConnection) {
            // A late callback from a replaced connection must not change the state of the current
            // one.
            if (conn !== connection) return
            _connectionState.value = ConnectionState.CONNECTED
            authWait?.complete(Unit)
        }

        override fun onDisconnected(conn: TcpConnection) {
            if (conn !== connection) return
            _connectionState.value = ConnectionState.DISCONNECTED
            // Waiting sends and history loads fail now instead of after their timeout.
            failPending("连接已断开")
            if (!stopped) reconnect()
        }

        override fun onProtoReceived(conn: TcpConnection, proto: IProto) {
            if (proto is DisconnectSignal) {
                // This device was kicked: the reader ends here without a reconnect.
                stopped = true
                conn.close()
                _connectionState.value = ConnectionState.DISCONNECTED
                failPending("已在其他设备下线")
                if (!destroyed) onForceLogout()
                return
            }
            // Everything else is queued, so the reader thread never waits on the cache or the
            // listeners.
            inbox.trySend(proto)
        }

        override fun onAuthFailed(conn: TcpConnection, code: Byte, reason: String) {
            stopped = true
            _connectionState.value = ConnectionState.DISCONNECTED
            val wait = authWait
            if (!destroyed) {
                when (code) {
                    AuthPayload.VERSION_UNSUPPORTED -> onVersionUnsupported(reason)
                    else -> onForceLogout()
                }
            }
            // This makes openConnection throw, which ends connectTcp or the reconnect loop, and
            // the loop sees stopped.
            wait?.completeExceptionally(ApiException(code.toInt(), 0, reason))
        }
    }

    init {
        apiClient.accessToken = accessToken
        // One consumer applies packets strictly in arrival order, so a history page's messages are
        // cached before its end packet completes the wait. A failure in one packet is logged, and
        // the loop goes on.
        scope.launch {
            for (proto in inbox) {
                try {
                    handle(proto)
                } catch (e: Exception) {
                    AppLog.e("UserContext", "failed to apply ${proto.packetType}", e)
                }
            }
        }
    }

    fun persistSession() {
        tokenStorage.saveSession(accessToken, uid, ApiClient.json.encodeToString(UserDto.serializer(), _currentUser.value))
    }

    /** Connects and authenticates; returns once the server accepted the auth, throws otherwise. */
    suspend fun connectTcp() {
        check(!destroyed) { "session destroyed" }
        // Clears a stop left by an earlier kick or refused auth, so drops reconnect again.
        stopped = false
        try {
            openConnection()
        } catch (e: Exception) {
            _connectionState.value = ConnectionState.DISCONNECTED
            throw e
        }
    }

    private suspend fun openConnection() {
        _connectionState.value = ConnectionState.CONNECTING
        val wait = CompletableDeferred<Unit>()
        // authWait and connection are set before connect, so an ack the reader delivers at once
        // passes the identity check and finds the wait.
        authWait = wait
        val conn = TcpConnection(apiClient.tcpHost, apiClient.tcpPort, listener)
        connection = conn
        try {
            withContext(Dispatchers.IO) {
                conn.connect(AuthPayload(accessToken, DEVICE_ID, DEVICE_NAME, PROTOCOL_VERSION, syncManager.getLastEventId()))
            }
            // The server must accept the auth within 15 s. On a timeout the socket is closed, and
            // because that is a requested close it does not trigger another reconnect.
            withTimeout(TIMEOUT_MS) { wait.await() }
        } catch (e: Exception) {
            conn.close()
            throw e
        }
    }

    /** Tries again after a pause until connected, or until the session is stopped. */
    private fun reconnect() {
        scope.launch {
            // Each round waits 1 s and then tries once. A failed try is logged and the loop goes
            // on, so attempts come at least 1 s apart until one succeeds or the session is
            // stopped.
            while (!stopped && !destroyed) {
                delay(RECONNECT_DELAY_MS)
                if (stopped || destroyed) break
                try {
                    openConnection()
                    return@launch
                } catch (e: Exception) {
                    if (!stopped) _connectionState.value = ConnectionState.DISCONNECTED
                    AppLog.w("UserContext", "reconnect failed: ${e.message}")
                }
            }
        }
    }

    fun destroy() {
        // The flags are set first, so callbacks racing with teardown neither reconnect nor call
        // the UI.
        destroyed = true
        stopped = true
        connection?.close()
        connection = null
        _connectionState.value = ConnectionState.DISCONNECTED
        failPending("已退出登录")
        messageListeners.clear(); typingListeners.clear(); editListeners.clear(); readListeners.clear()
        // Closing the inbox ends the consumer loop. The cache is closed last, after the scope is
        // cancelled.
        inbox.close()
        scope.cancel()
        localCache.close()
    }

    fun setOnForceLogout(callback: () -> Unit) {
        onForceLogout = callback
    }

    fun setOnVersionUnsupported(callback: (String) -> Unit) {
        onVersionUnsupported = callback
    }

    /** The user's own profile changed: shown at once and kept in the stored session. */
    fun updateCurrentUser(user: UserDto) {
        _currentUser.value = user
        persistSession()
    }

    /** Each add returns its remover. */
    fun addMessageListener(listener: (Message) -> Unit): () -> Unit {
        messageListeners += listener
        return { messageListeners -= listener }
    }

    /** Someone typing in a chat: chatId, their uid, the TypingBody action. */
    fun addTypingListener(listener: (chatId: String, senderUid: String, action: Byte) -> Unit): () -> Unit {
        typingListeners += listener
        return { typingListeners -= listener }
    }

    /** A text message was edited (already applied to the local cache). */
    fun addEditListener(listener: (chatId: String, messageId: String, newText: String, editedAt: Long) -> Unit): () -> Unit {
        editListeners += listener
        return { editListeners -= listener }
    }

    /** The peer's read position in a chat moved. */
    fun addReadListener(listener: (chatId: String, readSeq: Long) -> Unit): () -> Unit {
        readListeners += listener
        return { readListeners -= listener }
    }

    /**
     * Sends a body; cached as SENDING, then SENT with the server's id and seq, or FAILED and rethrown.
     * An EditBody is not cached as a message: once accepted it is applied to its target and the edit listeners are called.
     */
    suspend fun sendMessage(chatId: String, chatType: ChatType, body: MessageBody, clientMsgNo: String = newClientMsgNo()): SendResult {
        val message = Message(
            MessageHeader(chatId, chatType, clientMsgNo, clientSeq.incrementAndGet(), senderUid = uid, timestamp = System.currentTimeMillis()),
            body,
        )
        val cached = body !is EditBody
        // The row is inserted before sending, so the later ack or failure can update it through
        // clientMsgNo.
        if (cached) localCache.insertMessage(message, SendStatus.SENDING, _currentUser.value.name)
        val wait = CompletableDeferred<SendAckPayload>()
        // Registered before send, so an ack that is handled right away still finds its wait.
        pendingAcks[clientMsgNo] = wait
        try {
            send(message)
            // If no ack arrives within 15 s, this throws a timeout, which the catch treats like
            // any other failure.
            val ack = withTimeout(TIMEOUT_MS) { wait.await() }
            if (ack.code.toInt() != 0) throw ApiException(ack.code.toInt(), 0, ack.reason ?: "发送失败")
            if (body is EditBody) {
                localCache.applyEdit(chatId, body.targetMessageId, body.newContent, body.editedAt)
                editListeners.forEach { it(chatId, body.targetMessageId, body.newContent, body.editedAt) }
            } else {
                localCache.updateMessageAck(clientMsgNo, ack.messageId, ack.serverSeq)
                // The conversation preview uses the server's id, seq and timestamp. The sender is
                // this user, so no unread is added.
                touchConversation(Message(message.header.copy(messageId = ack.messageId, serverSeq = ack.serverSeq, timestamp = ack.timestamp), body))
            }
            return SendResult(ack.messageId, ack.serverSeq)
        } catch (e: Exception) {
            // After destroy the cache is closed, so the FAILED mark is skipped.
            if (cached && !destroyed) localCache.updateSendStatus(clientMsgNo, SendStatus.FAILED)
            throw e
        } finally {
            pendingAcks.remove(clientMsgNo)
        }
    }

    fun sendTyping(chatId: String, chatType: ChatType) {
        val message = Message(MessageHeader(chatId, chatType, newClientMsgNo(), senderUid = uid, timestamp = System.currentTimeMillis()), TypingBody(1))
        // Fire and forget: no ack is awaited, and failures, including being offline, are dropped.
        scope.launch { runCatching { send(message) } }
    }

    /** Asks for the page before beforeSeq (0 = newest); the messages land in the local cache first. */
    suspend fun loadHistory(chatId: String, beforeSeq: Long, limit: Int = 20): HistoryLoadResult {
        val key = chatId to beforeSeq
        val wait = CompletableDeferred<HistoryLoadEndPayload>()
        // Registered before the request so the end packet cannot be missed. The key also makes
        // handle treat this chat's messages as history.
        historyWaits[key] = wait
        try {
            send(HistoryLoadPayload(chatId, beforeSeq, limit))
            return HistoryLoadResult(withTimeout(TIMEOUT_MS) { wait.await() }.hasMore)
        } finally {
            historyWaits.remove(key)
        }
    }

    /** Reports that this user has read the chat up to seq; nothing is sent while offline. */
    suspend fun markRead(chatId: String, seq: Long) {
        // Nothing is queued while offline, so this read position is not reported once the
        // connection returns.
        if (_connectionState.value != ConnectionState.CONNECTED) return
        // The chat id and the seq travel as one string, which the receiver splits at the last
        // colon.
        runCatching { send(CmdPayload(CMD_READ, "$chatId:$seq")) }
    }

    suspend fun getDevices(): List<DeviceDto> = apiClient.get("/api/devices")

    suspend fun revokeDevice(deviceId: String) {
        apiClient.delete<Unit>("/api/devices/$deviceId")
    }

    suspend fun kickDevice(deviceId: String) {
        apiClient.post<Unit, Unit>("/api/devices/$deviceId/kick", Unit)
    }

    private suspend fun send(proto: IProto) {
        // Only a connection that has finished auth is used. While connecting or offline, this
        // throws at once.
        val conn = connection?.takeIf { _connectionState.value == ConnectionState.CONNECTED }
            ?: throw ApiException(-1, 0, "未连接到服务器")
        withContext(Dispatchers.IO) { conn.send(proto) }
    }

    private fun failPending(reason: String) {
        // Completing exceptionally wakes each waiting caller, and their finally blocks then remove
        // the entries.
        pendingAcks.values.forEach { it.completeExceptionally(ApiException(-1, 0, reason)) }
        historyWaits.values.forEach { it.completeExceptionally(ApiException(-1, 0, reason)) }
    }

    private suspend fun handle(proto: IProto) {
        when (proto) {
            is SyncEventPacket -> syncManager.onSyncEvent(proto.eventId, proto.eventType, proto.payload)
            is SendAckPayload -> pendingAcks[proto.clientMsgNo]?.complete(proto)
            is HistoryLoadEndPayload -> historyWaits[proto.chatId to proto.beforeSeq]?.complete(proto)
            is CmdPayload -> if (proto.cmdType == CMD_READ) {
                // Splitting at the last colon keeps colons inside the chat id: "g:42:17" gives
                // chat g:42 and seq 17. A seq that is not a number drops the packet.
                val chatId = proto.payload.substringBeforeLast(':')
                val seq = proto.payload.substringAfterLast(':').toLongOrNull() ?: return
                localCache.setPeerReadSeq(chatId, seq)
                readListeners.forEach { it(chatId, seq) }
            }
            is Message -> when (val body = proto.body) {
                is TypingBody -> typingListeners.forEach { it(proto.chatId, proto.senderUid, body.action) }
                is EditBody -> {
                    localCache.applyEdit(proto.chatId, body.targetMessageId, body.newContent, body.editedAt)
                    editListeners.forEach { it(proto.chatId, body.targetMessageId, body.newContent, body.editedAt) }
                }
                else -> {
                    localCache.insertMessage(proto, SendStatus.SENT, localCache.getUserName(proto.senderUid) ?: "")
                    // A page of history is only cached; a live message also moves the conversation and reaches the listeners.
                    val history = historyWaits.keys.any { (chatId, before) -> chatId == proto.chatId && (before <= 0 || proto.serverSeq < before) }
                    if (!history) {
                        touchConversation(proto)
                        messageListeners.forEach { it(proto) }
                    }
                }
            }
            else -> {}
        }
    }

    /** The message becomes the conversation's last one; a peer's message adds one unread. */
    private fun touchConversation(message: Message) {
        val fromPeer = message.senderUid != uid
        val preview = LocalCache.previewOf(message.body)
        val existing = localCache.getConversation(message.chatId)
        // An existing conversation only gets a new preview, time and seq, plus one unread for a
        // peer's message.
        if (existing != null) {
            localCache.updateLastMessage(message.chatId, preview, message.timestamp, message.serverSeq)
            if (fromPeer) localCache.incrementUnread(message.chatId)
            return
        }
        // A new personal conversation started by a peer takes the peer's cached name; otherwise
        // the name is left empty.
        val name = if (message.chatType == ChatType.PERSONAL && fromPeer) localCache.getUserName(message.senderUid) ?: "" else ""
        localCache.upsertConversation(
            Conversations(
                message.chatId, message.chatType.code.toLong(), name, "", preview, message.timestamp, message.serverSeq,
                message.packetType.code.toLong(), if (fromPeer) 1 else 0, 0, 0, "", 0, 0,
            ),
        )
    }

    companion object {
        /**
         * Sent both at login and in the TCP auth packet.
         */
        const val DEVICE_ID = "cmp-android"
        const val DEVICE_NAME = "Android"
        const val PROTOCOL_VERSION = 1
        private const val CMD_READ = "read"
        private const val TIMEOUT_MS = 15_000L
        private const val RECONNECT_DELAY_MS = 1_000L

        /**
         * Random UUIDs, one per send, so they can key pendingAcks and the cached row.
         */
        fun newClientMsgNo(): String = java.util.UUID.randomUUID().toString()
    }
}

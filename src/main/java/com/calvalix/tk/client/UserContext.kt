package com.calvalix.tk.client

import androidx.compose.runtime.staticCompositionLocalOf
import com.calvalix.tk.database.LocalCache
import com.calvalix.tk.dto.DeviceDto
import com.calvalix.tk.dto.UserDto
import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.protocol.payload.Message
import com.calvalix.tk.protocol.payload.MessageBody
import com.calvalix.tk.storage.TokenStorage
import kotlinx.coroutines.flow.StateFlow

/** The session of the logged-in user, for the screens below MainAppContent. */
val LocalUserContext = staticCompositionLocalOf<UserContext> { error("no UserContext") }

/**
 * One logged-in user: the TCP connection, listeners, the local cache and sends.
 * SKELETON: signatures fixed, bodies to be written.
 */
class UserContext(
    val accessToken: String,
    val uid: String,
    initialUser: UserDto,
    val apiClient: ApiClient,
    val tokenStorage: TokenStorage,
) {
    enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED }

    val currentUser: StateFlow<UserDto> get() = TODO()
    val connectionState: StateFlow<ConnectionState> get() = TODO()
    val localCache: LocalCache get() = TODO()

    fun persistSession(): Unit = TODO()

    /** Connects and authenticates; returns once the server accepted the auth, throws otherwise. */
    suspend fun connectTcp(): Unit = TODO()

    fun destroy(): Unit = TODO()

    fun setOnForceLogout(callback: () -> Unit): Unit = TODO()

    fun setOnVersionUnsupported(callback: (String) -> Unit): Unit = TODO()

    fun updateCurrentUser(user: UserDto): Unit = TODO()

    /** Each add returns its remover. */
    fun addMessageListener(listener: (Message) -> Unit): () -> Unit = TODO()

    fun addTypingListener(listener: (chatId: String, uid: String) -> Unit): () -> Unit = TODO()

    /** An edit or a recall applied to a cached message: the message as it is now. */
    fun addEditListener(listener: (Message) -> Unit): () -> Unit = TODO()

    /** The peer's read position in a chat moved. */
    fun addReadListener(listener: (chatId: String, readSeq: Long) -> Unit): () -> Unit = TODO()

    /** Sends a body; cached as SENDING, then SENT with the server's id and seq, or FAILED and rethrown. */
    suspend fun sendMessage(chatId: String, chatType: ChatType, body: MessageBody, clientMsgNo: String = newClientMsgNo()): SendResult = TODO()

    fun sendTyping(chatId: String, chatType: ChatType): Unit = TODO()

    /** Asks for the page before beforeSeq (0 = newest); the messages land in the local cache first. */
    suspend fun loadHistory(chatId: String, beforeSeq: Long, limit: Int = 20): HistoryLoadResult = TODO()

    /** Reports that this user has read the chat up to seq. */
    suspend fun markRead(chatId: String, seq: Long): Unit = TODO()

    suspend fun getDevices(): List<DeviceDto> = TODO()

    suspend fun revokeDevice(deviceId: String): Unit = TODO()

    suspend fun kickDevice(deviceId: String): Unit = TODO()

    companion object {
        const val DEVICE_ID = "cmp-android"
        const val DEVICE_NAME = "Android"
        const val PROTOCOL_VERSION = 1

        fun newClientMsgNo(): String = java.util.UUID.randomUUID().toString()
    }
}

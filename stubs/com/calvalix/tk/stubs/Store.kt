// Server stand-in (not the real server): the in-memory state that the HTTP and TCP sides share.
package com.calvalix.tk.stubs

import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.payload.Message
import java.util.concurrent.atomic.AtomicLong

class Account(
    val uid: String,
    val account: String,
    var password: String,
    var name: String,
    var avatar: String = "",
    var sex: Int = 0,
)

/** One login of one device; the token is what HTTP and TCP auth carry. */
class Session(val token: String, val uid: String, val deviceId: String, val deviceName: String, val loginAt: Long)

/** A friend entry as one side sees it. */
class Friendship(var remark: String = "")

class FriendApply(val applyId: String, val fromUid: String, val toUid: String, val remark: String, var accepted: Boolean = false)

/** role: 0 member, 1 admin, 2 owner. */
class Member(val uid: String, var role: Int, var muted: Boolean = false)

class Channel(
    val chatId: String,
    val chatType: ChatType,
    var name: String,
    var avatar: String = "",
    var notice: String = "",
    var mutedAll: Boolean = false,
    val creator: String = "",
) {
    val members = linkedMapOf<String, Member>()
    val messages = mutableListOf<Message>()
    /** uid -> the seq that member has read up to. */
    val readSeq = mutableMapOf<String, Long>()
    val maxSeq: Long get() = messages.lastOrNull()?.serverSeq ?: 0
}

class SyncEvent(val eventId: Long, val uid: String, val eventType: Int, val payload: ByteArray)

/** Everything the stand-in knows. Handlers run under synchronized(store). */
class Store(val minProtocolVersion: Int = 1) {
    private val ids = AtomicLong(System.currentTimeMillis() % 100000 * 1000)
    fun newId(prefix: String): String = prefix + ids.incrementAndGet()

    val accounts = linkedMapOf<String, Account>()
    val sessions = linkedMapOf<String, Session>()
    /** owner uid -> friend uid -> entry */
    val friends = mutableMapOf<String, MutableMap<String, Friendship>>()
    /** owner uid -> blocked uids */
    val blocked = mutableMapOf<String, MutableSet<String>>()
    val applies = mutableListOf<FriendApply>()
    val channels = linkedMapOf<String, Channel>()
    /** served path -> bytes */
    val uploads = mutableMapOf<String, ByteArray>()
    val events = mutableListOf<SyncEvent>()
    private var lastEventId = 0L

    fun account(uid: String): Account = accounts[uid] ?: throw HttpError(404, "用户不存在")

    fun byAccount(name: String): Account? = accounts.values.find { it.account == name }

    fun channel(chatId: String): Channel = channels[chatId] ?: throw HttpError(404, "会话不存在")

    fun friendsOf(uid: String): MutableMap<String, Friendship> = friends.getOrPut(uid) { linkedMapOf() }

    /** Records a sync event for uid; the TCP side pushes it to uid's open connections. */
    var onEvent: (SyncEvent) -> Unit = {}

    /** Sends a packet to every open connection of uid; set by the TCP side. */
    var push: (uid: String, proto: IProto) -> Unit = { _, _ -> }

    /** Ends the TCP connections that carry token (with a DisconnectSignal first when signal); set by the TCP side. */
    var disconnect: (token: String, signal: Boolean) -> Unit = { _, _ -> }

    /** Whether a TCP connection carrying token is open; set by the TCP side. */
    var isOnline: (token: String) -> Boolean = { false }

    fun addEvent(uid: String, eventType: Int, payload: ByteArray) {
        val event = SyncEvent(++lastEventId, uid, eventType, payload)
        events += event
        onEvent(event)
    }
}

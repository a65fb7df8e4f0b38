// Server stand-in (not the real server): HTTP JSON API and the TCP protocol, in memory, on 127.0.0.1.
// Start: mvn -q test-compile exec:java -Dexec.mainClass=com.calvalix.tk.stubs.StubServerKt -Dexec.args="HTTP_PORT TCP_PORT [MIN_VERSION]"
package com.calvalix.tk.stubs

import com.calvalix.tk.client.TcpConnection
import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.protocol.IProto
import com.calvalix.tk.protocol.payload.AckPayload
import com.calvalix.tk.protocol.payload.AuthPayload
import com.calvalix.tk.protocol.payload.CmdPayload
import com.calvalix.tk.protocol.payload.DisconnectSignal
import com.calvalix.tk.protocol.payload.EditBody
import com.calvalix.tk.protocol.payload.HistoryLoadEndPayload
import com.calvalix.tk.protocol.payload.HistoryLoadPayload
import com.calvalix.tk.protocol.payload.Message
import com.calvalix.tk.protocol.payload.ReplyBody
import com.calvalix.tk.protocol.payload.RevokeBody
import com.calvalix.tk.protocol.payload.SendAckPayload
import com.calvalix.tk.protocol.payload.SubscribePayload
import com.calvalix.tk.protocol.payload.SyncEventPacket
import com.calvalix.tk.protocol.payload.TextBody
import com.calvalix.tk.protocol.payload.TypingBody
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/** Port 0 picks a free port; httpPort/tcpPort tell which after start(). */
class StubServer(httpPort: Int = 0, val tcpPortWanted: Int = 0, minProtocolVersion: Int = 1) {
    val store = Store(minProtocolVersion)
    val http = Http(store, httpPort)
    val httpPort: Int get() = http.port
    private lateinit var tcp: ServerSocket
    val tcpPort: Int get() = tcp.localPort

    /** One authenticated TCP connection. */
    private class Conn(val socket: Socket, val session: Session) {
        val out = DataOutputStream(socket.getOutputStream())

        fun send(proto: IProto) {
            runCatching { TcpConnection.writeFrame(out, proto) }
        }
    }

    /** Open connections; read and changed under synchronized(store). */
    private val conns = mutableListOf<Conn>()

    fun start(): StubServer {
        registerAuthRoutes(http, store)
        registerChatRoutes(http, store)
        registerContactRoutes(http, store)
        registerUserRoutes(http, store)
        registerGroupRoutes(http, store)
        registerSearchRoutes(http, store)
        http.start()
        tcp = ServerSocket(tcpPortWanted, 50, InetAddress.getByName("127.0.0.1"))
        store.push = { uid, proto -> conns.filter { it.session.uid == uid }.forEach { it.send(proto) } }
        store.onEvent = { e -> store.push(e.uid, SyncEventPacket(e.eventId, e.eventType, e.payload)) }
        store.isOnline = { token -> conns.any { it.session.token == token } }
        store.disconnect = { token, signal ->
            conns.filter { it.session.token == token }.forEach {
                if (signal) it.send(DisconnectSignal)
                conns.remove(it)
                runCatching { it.socket.close() }
            }
        }
        Thread({
            while (!tcp.isClosed) {
                val socket = try { tcp.accept() } catch (e: IOException) { break }
                Thread({ serve(socket) }, "stub-tcp").apply { isDaemon = true }.start()
            }
        }, "stub-accept").apply { isDaemon = true }.start()
        return this
    }

    fun stop() {
        http.stop()
        runCatching { tcp.close() }
        synchronized(store) { conns.toList() }.forEach { runCatching { it.socket.close() } }
    }

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        var conn: Conn? = null
        try {
            val auth = TcpConnection.decodeFrame(TcpConnection.readFrame(input)) as? AuthPayload ?: return socket.close()
            conn = synchronized(store) { authenticate(socket, auth) } ?: return socket.close()
            while (true) {
                val proto = TcpConnection.decodeFrame(TcpConnection.readFrame(input)) ?: continue
                synchronized(store) { handle(conn, proto) }
            }
        } catch (e: IOException) {
            // the client went away
        } finally {
            synchronized(store) { conns.remove(conn) }
            runCatching { socket.close() }
        }
    }

    /** Answers the auth; on success registers the connection and replays the sync events after lastEventId. */
    private fun authenticate(socket: Socket, auth: AuthPayload): Conn? {
        val out = DataOutputStream(socket.getOutputStream())
        if (auth.protocolVersion < store.minProtocolVersion) {
            TcpConnection.writeFrame(out, AckPayload(AuthPayload.VERSION_UNSUPPORTED, null, "客户端版本过低，最低支持版本 ${store.minProtocolVersion}"))
            return null
        }
        val session = store.sessions[auth.token]
        if (session == null) {
            TcpConnection.writeFrame(out, AckPayload(AuthPayload.TOKEN_INVALID, null, "登录已失效，请重新登录"))
            return null
        }
        val conn = Conn(socket, session)
        conn.send(AckPayload(AuthPayload.OK, null, null))
        conns += conn
        store.events.filter { it.uid == session.uid && it.eventId > auth.lastEventId }
            .forEach { conn.send(SyncEventPacket(it.eventId, it.eventType, it.payload)) }
        return conn
    }

    private fun handle(conn: Conn, proto: IProto) {
        val uid = conn.session.uid
        when (proto) {
            is Message -> when (val body = proto.body) {
                is TypingBody -> {
                    val channel = store.channels[proto.chatId] ?: return
                    if (uid !in channel.members) return
                    toMembers(channel, conn, proto.copy(header = proto.header.copy(senderUid = uid, timestamp = System.currentTimeMillis())))
                }
                is EditBody -> edit(conn, proto, body)
                else -> send(conn, proto)
            }
            is HistoryLoadPayload -> {
                val channel = store.channels[proto.chatId]
                val older = channel?.takeIf { uid in it.members }?.messages
                    ?.filter { proto.beforeSeq <= 0 || it.serverSeq < proto.beforeSeq }.orEmpty()
                val page = older.takeLast(proto.limit)
                page.forEach { conn.send(it) }
                conn.send(HistoryLoadEndPayload(proto.chatId, proto.beforeSeq, older.size > page.size))
            }
            is SubscribePayload -> {
                val channel = store.channels[proto.chatId]?.takeIf { uid in it.members } ?: return
                channel.messages.filter { it.serverSeq > proto.lastSeq }.forEach { conn.send(it) }
            }
            is CmdPayload -> if (proto.cmdType == "read") {
                val chatId = proto.payload.substringBeforeLast(':')
                val seq = proto.payload.substringAfterLast(':').toLongOrNull() ?: return
                val channel = store.channels[chatId]?.takeIf { uid in it.members } ?: return
                channel.readSeq[uid] = maxOf(channel.readSeq[uid] ?: 0, seq)
                channel.members.keys.filter { it != uid }.forEach { store.push(it, CmdPayload("read", "$chatId:$seq")) }
            }
            else -> {}
        }
    }

    /** The sender's other connections and every other member's connections. */
    private fun toMembers(channel: Channel, from: Conn, proto: IProto) {
        conns.filter { it !== from && it.session.uid in channel.members }.forEach { it.send(proto) }
    }

    /** Why uid may not send to channel, or null when it may. */
    private fun refusal(channel: Channel?, uid: String): String? {
        channel ?: return "会话不存在"
        val member = channel.members[uid] ?: return "你不在该会话中"
        if (channel.chatType == ChatType.PERSONAL) {
            val peer = channel.members.keys.firstOrNull { it != uid }
            if (peer != null && store.blocked[peer]?.contains(uid) == true) return "消息已发出，但被对方拒收了"
        } else {
            if (member.muted) return "你已被禁言"
            if (channel.mutedAll && member.role < 1) return "全员禁言中"
        }
        return null
    }

    private fun send(conn: Conn, msg: Message) {
        val uid = conn.session.uid
        val channel = store.channels[msg.chatId]
        var reason = refusal(channel, uid)
        val body = msg.body
        if (reason == null && body is RevokeBody) {
            val target = channel!!.messages.find { it.messageId == body.targetMessageId }
            if (target == null) reason = "消息不存在"
            else if (target.senderUid != uid && channel.members[uid]!!.role < 1) reason = "只能撤回自己的消息"
        }
        if (reason != null) {
            conn.send(SendAckPayload(msg.clientMsgNo, 1, "", 0, 0, reason))
            return
        }
        val stored = Message(
            msg.header.copy(messageId = store.newId("m"), senderUid = uid, serverSeq = channel!!.maxSeq + 1, timestamp = System.currentTimeMillis()),
            msg.body,
        )
        channel.messages += stored
        conn.send(SendAckPayload(msg.clientMsgNo, 0, stored.messageId, stored.serverSeq, stored.timestamp, null))
        toMembers(channel, conn, stored)
    }

    /** Replaces the target's text and marks it edited; the sender gets an ack, the others the edit. */
    private fun edit(conn: Conn, msg: Message, edit: EditBody) {
        val uid = conn.session.uid
        val channel = store.channels[msg.chatId]
        val index = channel?.messages?.indexOfFirst { it.messageId == edit.targetMessageId } ?: -1
        val target = channel?.messages?.getOrNull(index)
        val newBody = when (val b = target?.body) {
            is TextBody -> TextBody(edit.newContent, b.mentionUids)
            is ReplyBody -> ReplyBody(edit.newContent, b.replyToMsgId, b.replyToUid, b.replyToName, b.replyToType)
            else -> null
        }
        val reason = refusal(channel, uid) ?: when {
            target == null -> "消息不存在"
            target.senderUid != uid -> "只能编辑自己的消息"
            newBody == null -> "只能编辑文字消息"
            else -> null
        }
        if (reason != null) {
            conn.send(SendAckPayload(msg.clientMsgNo, 1, "", 0, 0, reason))
            return
        }
        channel!!.messages[index] = Message(target!!.header.copy(flags = target.flags or Message.FLAG_EDITED), newBody!!)
        conn.send(SendAckPayload(msg.clientMsgNo, 0, target.messageId, target.serverSeq, edit.editedAt, null))
        toMembers(channel, conn, msg.copy(header = msg.header.copy(senderUid = uid, timestamp = edit.editedAt)))
    }
}

fun main(args: Array<String>) {
    val server = StubServer(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1)?.toInt() ?: 5100, args.getOrNull(2)?.toInt() ?: 1).start()
    println("stand-in server: http://127.0.0.1:${server.httpPort} tcp 127.0.0.1:${server.tcpPort}")
    Thread.currentThread().join()
}

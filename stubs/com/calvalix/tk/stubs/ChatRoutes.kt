// Server stand-in (not the real server): the HTTP routes of the chat jobs.
package com.calvalix.tk.stubs

import com.calvalix.tk.database.LocalCache
import com.calvalix.tk.dto.ConversationDto
import com.calvalix.tk.dto.ConversationSettingRequest
import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.protocol.PacketType
import com.calvalix.tk.repository.UploadResult
import java.net.URLEncoder

/** One user's settings of one chat; a deleted chat stays hidden until a message after deletedAtSeq. */
private class ConversationSetting(
    var pinned: Boolean = false,
    var muted: Boolean = false,
    var draft: String = "",
    var deletedAtSeq: Long = -1,
)

fun registerChatRoutes(http: Http, store: Store) {
    val settings = mutableMapOf<Pair<String, String>, ConversationSetting>()
    fun setting(uid: String, chatId: String) = settings.getOrPut(uid to chatId) { ConversationSetting() }

    fun memberChannel(uid: String, chatId: String): Channel {
        val channel = store.channel(chatId)
        if (uid !in channel.members) throw HttpError(403, "不是会话成员")
        return channel
    }

    fun conversationOf(uid: String, channel: Channel): ConversationDto {
        val s = setting(uid, channel.chatId)
        val last = channel.messages.lastOrNull()
        val readSeq = channel.readSeq[uid] ?: 0
        val peer = channel.members.keys.firstOrNull { it != uid }?.let { store.accounts[it] }
        val personal = channel.chatType == ChatType.PERSONAL
        return ConversationDto(
            chatId = channel.chatId,
            chatType = channel.chatType.code,
            chatName = if (personal) peer?.name ?: channel.name else channel.name,
            avatar = if (personal) peer?.avatar ?: "" else channel.avatar,
            lastMessage = last?.let { LocalCache.previewOf(it.body) } ?: "",
            lastMsgTimestamp = last?.timestamp ?: 0,
            lastSeq = channel.maxSeq,
            unreadCount = channel.messages.count {
                it.serverSeq > readSeq && it.senderUid != uid && it.packetType != PacketType.REVOKE
            },
            readSeq = readSeq,
            peerReadSeq = channel.readSeq.filterKeys { it != uid }.values.maxOrNull() ?: 0,
            isPinned = s.pinned,
            isMuted = s.muted,
            draft = s.draft,
        )
    }

    http.route("GET", "/api/conversations") {
        val me = uid
        reply(store.channels.values.filter { me in it.members }
            .filter { setting(me, it.chatId).deletedAtSeq.let { d -> d < 0 || it.maxSeq > d } }
            .map { conversationOf(me, it) })
    }

    http.route("GET", "/api/conversations/{chatId}") {
        reply(conversationOf(uid, memberChannel(uid, params.getValue("chatId"))))
    }

    http.route("PUT", "/api/conversations/{chatId}") {
        val channel = memberChannel(uid, params.getValue("chatId"))
        val req = body<ConversationSettingRequest>()
        val s = setting(uid, channel.chatId)
        req.isPinned?.let { s.pinned = it }
        req.isMuted?.let { s.muted = it }
        req.draft?.let { s.draft = it }
        reply(conversationOf(uid, channel))
    }

    http.route("DELETE", "/api/conversations/{chatId}") {
        val channel = memberChannel(uid, params.getValue("chatId"))
        setting(uid, channel.chatId).deletedAtSeq = channel.maxSeq
        Unit
    }

    http.route("POST", "/api/upload") {
        uid
        val name = query["name"] ?: throw HttpError(400, "缺少文件名")
        val path = "/files/" + store.newId("") + "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20")
        store.uploads[path] = bytes
        reply(UploadResult(path))
    }

    http.route("GET", "/files/{id}/{name}") {
        store.uploads[exchange.requestURI.rawPath] ?: throw HttpError(404, "文件不存在")
    }
}

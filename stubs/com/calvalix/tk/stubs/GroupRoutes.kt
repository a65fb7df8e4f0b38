// Server stand-in (not the real server): the HTTP routes of the groups jobs.
package com.calvalix.tk.stubs

import com.calvalix.tk.dto.ChatDto
import com.calvalix.tk.dto.CreateGroupRequest
import com.calvalix.tk.dto.CreateInviteLinkRequest
import com.calvalix.tk.dto.GroupMemberDto
import com.calvalix.tk.dto.InviteLinkDto
import com.calvalix.tk.dto.InviteMembersRequest
import com.calvalix.tk.dto.JoinByLinkResultDto
import com.calvalix.tk.dto.MutedRequest
import com.calvalix.tk.dto.PersonalChannelRequest
import com.calvalix.tk.dto.UpdateChatRequest
import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.protocol.payload.ChatAnnouncementPayload
import com.calvalix.tk.protocol.payload.ChatCreatedPayload
import com.calvalix.tk.protocol.payload.ChatDeletedPayload
import com.calvalix.tk.protocol.payload.ChatUpdatedPayload

private class InviteLink(val token: String, val chatId: String, val name: String, val maxUses: Int, val expiresAt: Long?, var useCount: Int = 0) {
    fun dto() = InviteLinkDto(token, chatId, name, maxUses, useCount, expiresAt)
}

/** A group's name as stored; a personal chat is named after the other member, as uid sees it. */
internal fun groupsChannelName(store: Store, ch: Channel, uid: String): String =
    if (ch.chatType == ChatType.GROUP) ch.name
    else ch.members.keys.firstOrNull { it != uid }?.let { store.accounts[it]?.name } ?: ch.name

private fun chatDto(store: Store, ch: Channel, uid: String) = ChatDto(
    ch.chatId, ch.chatType.code, groupsChannelName(store, ch, uid), ch.avatar, ch.creator, ch.maxSeq,
    ch.members.size, ch.notice, ch.mutedAll,
)

fun registerGroupRoutes(http: Http, store: Store) {
    /** token -> link, kept for this server only. */
    val links = linkedMapOf<String, InviteLink>()

    fun Call.member(ch: Channel): Member = ch.members[uid] ?: throw HttpError(403, "你不是该群成员")
    fun Call.admin(ch: Channel): Member = member(ch).also { if (it.role < 1) throw HttpError(403, "只有群主或管理员可以操作") }
    fun pushAll(ch: Channel, proto: com.calvalix.tk.protocol.IProto) = ch.members.keys.forEach { store.push(it, proto) }
    fun Call.group(): Channel = store.channel(params["chatId"]!!).also { if (it.chatType != ChatType.GROUP) throw HttpError(400, "不是群聊") }
    /** The member acted on, who must rank below the caller. */
    fun Call.target(ch: Channel): Member {
        val me = admin(ch)
        val target = ch.members[params["uid"]] ?: throw HttpError(404, "该用户不是群成员")
        if (target.role >= me.role) throw HttpError(403, "不能操作同级或更高级的成员")
        return target
    }

    http.route("GET", "/api/channels/{chatId}") {
        val ch = store.channel(params["chatId"]!!)
        member(ch)
        reply(chatDto(store, ch, uid))
    }

    http.route("POST", "/api/channels/personal") {
        val peer = store.account(body<PersonalChannelRequest>().peerUid).uid
        val ch = store.channels.values.find { it.chatType == ChatType.PERSONAL && it.members.keys == setOf(uid, peer) }
            ?: Channel(store.newId("p"), ChatType.PERSONAL, "", creator = uid).also {
                it.members[uid] = Member(uid, 0)
                it.members[peer] = Member(peer, 0)
                store.channels[it.chatId] = it
            }
        reply(chatDto(store, ch, uid))
    }

    http.route("POST", "/api/channels/group") {
        val req = body<CreateGroupRequest>()
        if (req.name.isBlank()) throw HttpError(400, "群名称不能为空")
        val ch = Channel(store.newId("g"), ChatType.GROUP, req.name.trim(), req.avatar, creator = uid)
        ch.members[uid] = Member(uid, 2)
        req.members.filter { it != uid }.forEach { ch.members[store.account(it).uid] = Member(it, 0) }
        store.channels[ch.chatId] = ch
        pushAll(ch, ChatCreatedPayload(ch.chatId, ChatType.GROUP, ch.name, uid))
        reply(chatDto(store, ch, uid))
    }

    fun Call.update(ch: Channel, field: String, old: String, new: String) {
        pushAll(ch, ChatUpdatedPayload(ch.chatId, ch.chatType, field, old, new, uid))
        if (field == "notice") pushAll(ch, ChatAnnouncementPayload(ch.chatId, new, uid))
    }

    http.route("PUT", "/api/channels/{chatId}") {
        val ch = group()
        admin(ch)
        val req = body<UpdateChatRequest>()
        req.name?.let { if (it.isBlank()) throw HttpError(400, "群名称不能为空"); update(ch, "name", ch.name, it); ch.name = it }
        req.avatar?.let { update(ch, "avatar", ch.avatar, it); ch.avatar = it }
        req.notice?.let { update(ch, "notice", ch.notice, it); ch.notice = it }
        reply(chatDto(store, ch, uid))
    }

    http.route("POST", "/api/channels/{chatId}/avatar") {
        val ch = group()
        admin(ch)
        val path = "/files/${store.newId("f")}/${query["name"] ?: "avatar"}"
        store.uploads[path] = bytes
        update(ch, "avatar", ch.avatar, path)
        ch.avatar = path
        reply(chatDto(store, ch, uid))
    }

    http.route("PUT", "/api/channels/{chatId}/muted-all") {
        val ch = group()
        admin(ch)
        val on = body<MutedRequest>().muted
        update(ch, "mutedAll", ch.mutedAll.toString(), on.toString())
        ch.mutedAll = on
    }

    http.route("GET", "/api/channels/{chatId}/members") {
        val ch = store.channel(params["chatId"]!!)
        member(ch)
        reply(ch.members.values.map { m ->
            val a = store.account(m.uid)
            GroupMemberDto(m.uid, a.name, a.avatar, m.role, m.muted)
        })
    }

    http.route("PUT", "/api/channels/{chatId}/members/{uid}/muted") {
        target(group()).muted = body<MutedRequest>().muted
    }

    http.route("DELETE", "/api/channels/{chatId}/members/{uid}") {
        val ch = group()
        val kicked = target(ch).uid
        ch.members.remove(kicked)
        store.push(kicked, ChatDeletedPayload(ch.chatId, ch.chatType, uid))
    }

    http.route("POST", "/api/channels/{chatId}/members") {
        val ch = group()
        member(ch)
        body<InviteMembersRequest>().members.filter { it !in ch.members }.forEach {
            ch.members[store.account(it).uid] = Member(it, 0)
            store.push(it, ChatCreatedPayload(ch.chatId, ch.chatType, ch.name, uid))
        }
    }

    http.route("POST", "/api/channels/{chatId}/invite-links") {
        val ch = group()
        admin(ch)
        val req = body<CreateInviteLinkRequest>()
        val link = InviteLink(
            java.util.UUID.randomUUID().toString(), ch.chatId, req.name ?: "", req.maxUses ?: 0,
            req.expiresIn?.let { System.currentTimeMillis() + it * 1000 },
        )
        links[link.token] = link
        reply(link.dto())
    }

    http.route("GET", "/api/channels/{chatId}/invite-links") {
        val ch = group()
        admin(ch)
        reply(links.values.filter { it.chatId == ch.chatId }.map { it.dto() })
    }

    http.route("POST", "/api/invite-links/{token}/join") {
        val link = links[params["token"]] ?: throw HttpError(404, "邀请链接无效")
        val ch = store.channels[link.chatId] ?: throw HttpError(404, "群聊已解散")
        if (uid in ch.members) return@route reply(JoinByLinkResultDto(false, ch.chatId, ch.name))
        if (link.expiresAt != null && System.currentTimeMillis() > link.expiresAt) throw HttpError(410, "邀请链接已过期")
        if (link.maxUses > 0 && link.useCount >= link.maxUses) throw HttpError(410, "邀请链接已达使用上限")
        link.useCount++
        ch.members[uid] = Member(uid, 0)
        store.push(uid, ChatCreatedPayload(ch.chatId, ch.chatType, ch.name, ch.creator))
        reply(JoinByLinkResultDto(true, ch.chatId, ch.name))
    }

    http.route("POST", "/api/channels/{chatId}/leave") {
        val ch = group()
        if (member(ch).role == 2) throw HttpError(400, "群主不能退出群聊，请解散群聊")
        ch.members.remove(uid)
        Unit
    }

    http.route("DELETE", "/api/channels/{chatId}") {
        val ch = group()
        if (member(ch).role != 2) throw HttpError(403, "只有群主可以解散群聊")
        pushAll(ch, ChatDeletedPayload(ch.chatId, ch.chatType, uid))
        store.channels.remove(ch.chatId)
        links.values.removeAll { it.chatId == ch.chatId }
        Unit
    }
}

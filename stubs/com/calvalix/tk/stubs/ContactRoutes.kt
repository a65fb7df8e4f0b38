// Server stand-in (not the real server): the HTTP routes of the contacts jobs.
package com.calvalix.tk.stubs

import com.calvalix.tk.dto.ApplyFriendRequest
import com.calvalix.tk.dto.FriendApplyDto
import com.calvalix.tk.dto.FriendDto
import com.calvalix.tk.dto.UpdateRemarkRequest
import com.calvalix.tk.protocol.payload.ContactAddEvent
import com.calvalix.tk.protocol.payload.ContactApplyEvent
import com.calvalix.tk.protocol.payload.ContactRemoveEvent
import com.calvalix.tk.protocol.payload.SyncEventType

fun registerContactRoutes(http: Http, store: Store) {
    /** A blocked user leaves the owner's friend list until unblocked. */
    http.route("GET", "/api/contacts/friends") {
        val blocked = store.blocked[uid].orEmpty()
        reply(store.friendsOf(uid).filterKeys { it !in blocked }.map { (fid, f) ->
            val a = store.account(fid)
            FriendDto(a.uid, a.account, a.name, a.avatar, a.sex, f.remark)
        })
    }

    http.route("POST", "/api/contacts/applies") {
        val req = body<ApplyFriendRequest>()
        val to = store.account(req.toUid)
        if (to.uid == uid) throw HttpError(400, "不能添加自己")
        if (to.uid in store.friendsOf(uid)) throw HttpError(400, "已经是好友")
        val from = store.account(uid)
        val apply = FriendApply(store.newId("apply"), uid, to.uid, req.remark)
        store.applies += apply
        store.addEvent(to.uid, SyncEventType.CONTACT_APPLY.code, ContactApplyEvent(apply.applyId, uid, from.name, req.remark).encode())
    }

    /** The open requests sent to the caller. */
    http.route("GET", "/api/contacts/applies") {
        reply(store.applies.filter { it.toUid == uid && !it.accepted }.map {
            val from = store.account(it.fromUid)
            FriendApplyDto(it.applyId, it.fromUid, from.name, from.avatar, it.remark, it.accepted)
        })
    }

    http.route("POST", "/api/contacts/applies/{id}/accept") {
        val apply = store.applies.find { it.applyId == params["id"] && it.toUid == uid } ?: throw HttpError(404, "申请不存在")
        apply.accepted = true
        store.friendsOf(apply.fromUid).getOrPut(apply.toUid) { Friendship() }
        store.friendsOf(apply.toUid).getOrPut(apply.fromUid) { Friendship() }
        for ((owner, other) in listOf(apply.fromUid to apply.toUid, apply.toUid to apply.fromUid)) {
            val a = store.account(other)
            store.addEvent(owner, SyncEventType.CONTACT_ADD.code, ContactAddEvent(a.uid, a.name, a.avatar, "").encode())
        }
    }

    http.route("PUT", "/api/contacts/friends/{uid}/remark") {
        val friend = store.friendsOf(uid)[params["uid"]] ?: throw HttpError(404, "不是好友")
        friend.remark = body<UpdateRemarkRequest>().remark
    }

    http.route("DELETE", "/api/contacts/friends/{uid}") {
        val other = params.getValue("uid")
        if (store.friendsOf(uid).remove(other) == null) throw HttpError(404, "不是好友")
        store.friendsOf(other).remove(uid)
        store.addEvent(uid, SyncEventType.CONTACT_REMOVE.code, ContactRemoveEvent(other).encode())
        store.addEvent(other, SyncEventType.CONTACT_REMOVE.code, ContactRemoveEvent(uid).encode())
    }

    http.route("POST", "/api/contacts/blacklist/{uid}") {
        store.blocked.getOrPut(uid) { mutableSetOf() } += store.account(params.getValue("uid")).uid
    }

    http.route("DELETE", "/api/contacts/blacklist/{uid}") {
        store.blocked[uid]?.remove(params["uid"])
        Unit
    }

    http.route("GET", "/api/contacts/blacklist") {
        reply(store.blocked[uid].orEmpty().map { store.account(it).toUserDto() })
    }
}

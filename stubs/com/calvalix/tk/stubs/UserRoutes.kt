// Server stand-in (not the real server): the HTTP routes of user profiles.
package com.calvalix.tk.stubs

import com.calvalix.tk.dto.ChangePasswordRequest
import com.calvalix.tk.dto.UpdateProfileRequest
import com.calvalix.tk.protocol.payload.SyncEventType
import com.calvalix.tk.protocol.payload.UserUpdateEvent

fun registerUserRoutes(http: Http, store: Store) {
    /** By account or by uid. */
    http.route("GET", "/api/users/search") {
        uid
        val q = query["q"].orEmpty()
        reply(store.accounts.values.filter { it.account == q || it.uid == q }.map { it.toUserDto() })
    }

    http.route("GET", "/api/users/{uid}") {
        uid
        reply(store.account(params.getValue("uid")).toUserDto())
    }

    /** USER_UPDATE goes to the user and to each friend. */
    http.route("PUT", "/api/users/me") {
        val req = body<UpdateProfileRequest>()
        val me = store.account(uid)
        if (req.name != null && req.name.isBlank()) throw HttpError(400, "名称不能为空")
        req.name?.let { me.name = it }
        req.avatar?.let { me.avatar = it }
        req.sex?.let { me.sex = it }
        val event = UserUpdateEvent(me.uid, me.name, me.avatar, System.currentTimeMillis()).encode()
        for (owner in listOf(uid) + store.friendsOf(uid).keys) store.addEvent(owner, SyncEventType.USER_UPDATE.code, event)
        reply(me.toUserDto())
    }

    http.route("PUT", "/api/users/me/password") {
        val req = body<ChangePasswordRequest>()
        val me = store.account(uid)
        if (req.oldPassword != me.password) throw HttpError(400, "原密码错误")
        me.password = req.newPassword
    }
}

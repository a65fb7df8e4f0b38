// Server stand-in (not the real server): the HTTP routes of the session jobs.
package com.calvalix.tk.stubs

import com.calvalix.tk.client.UserContext
import com.calvalix.tk.dto.DeviceDto
import com.calvalix.tk.dto.LoginRequest
import com.calvalix.tk.dto.LoginResponse
import com.calvalix.tk.dto.RegisterRequest
import com.calvalix.tk.dto.UserDto
import java.util.UUID

/** The account as the API shows it. */
fun Account.toUserDto() = UserDto(uid, account, name, avatar, sex)

fun registerAuthRoutes(http: Http, store: Store) {
    fun login(account: Account, deviceId: String, deviceName: String): ByteArray {
        val session = Session(UUID.randomUUID().toString(), account.uid, deviceId, deviceName, System.currentTimeMillis())
        store.sessions[session.token] = session
        return reply(LoginResponse(session.token, account.uid, account.toUserDto()))
    }

    /** Ends every session of uid on deviceId: their tokens stop working and their connections close. */
    fun endDevice(uid: String, deviceId: String, signal: Boolean) {
        val ended = store.sessions.values.filter { it.uid == uid && it.deviceId == deviceId }
        if (ended.isEmpty()) throw HttpError(404, "设备不存在")
        ended.forEach {
            store.sessions.remove(it.token)
            store.disconnect(it.token, signal)
        }
    }

    http.route("POST", "/api/auth/register") {
        val req = body<RegisterRequest>()
        if (req.account.isBlank() || req.password.isEmpty() || req.code.isBlank()) throw HttpError(400, "账号、密码和邀请码不能为空")
        if (store.byAccount(req.account) != null) throw HttpError(400, "账号已存在")
        val account = Account(store.newId("u"), req.account, req.password, req.account)
        store.accounts[account.uid] = account
        login(account, UserContext.DEVICE_ID, UserContext.DEVICE_NAME)
    }

    http.route("POST", "/api/auth/login") {
        val req = body<LoginRequest>()
        val account = store.byAccount(req.account)?.takeIf { it.password == req.password }
            ?: throw HttpError(401, "账号或密码错误")
        login(account, req.deviceId, req.deviceName)
    }

    http.route("GET", "/api/devices") {
        val me = uid
        val latest = store.sessions.values.filter { it.uid == me }.groupBy { it.deviceId }.values.map { s -> s.maxBy { it.loginAt } }
        reply(latest.map { s ->
            val flag = when {
                s.deviceId.startsWith("web") -> 2
                s.deviceId == UserContext.DEVICE_ID || s.deviceId.startsWith("android") || s.deviceId.startsWith("ios") -> 0
                else -> 1
            }
            val online = store.sessions.values.any { it.uid == me && it.deviceId == s.deviceId && store.isOnline(it.token) }
            DeviceDto(s.deviceId, s.deviceName, flag, s.loginAt, online)
        })
    }

    http.route("DELETE", "/api/devices/{deviceId}") {
        val me = uid
        if (params["deviceId"] == store.sessions[token!!]?.deviceId) throw HttpError(400, "不能移除当前设备")
        endDevice(me, params["deviceId"]!!, signal = false)
    }

    http.route("POST", "/api/devices/{deviceId}/kick") {
        val me = uid
        if (params["deviceId"] == store.sessions[token!!]?.deviceId) throw HttpError(400, "不能下线当前设备")
        endDevice(me, params["deviceId"]!!, signal = true)
    }
}

/*
 * Serializable user profile plus the login, register and login-response bodies; defaults fill keys
 * missing from the decoded input.
 */
package com.calvalix.tk.dto

import kotlinx.serialization.Serializable

/** sex: 0 not set, 1 male, 2 female. */
@Serializable
data class UserDto(
    val uid: String,
    val account: String = "",
    val name: String = "",
    val avatar: String = "",
    val sex: Int = 0,
)

@Serializable
data class LoginRequest(val account: String, val password: String, val deviceId: String = "", val deviceName: String = "")

@Serializable
data class RegisterRequest(val account: String, val password: String, val code: String)

@Serializable
data class LoginResponse(val accessToken: String, val uid: String, val user: UserDto)

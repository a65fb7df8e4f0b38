/*
 * Wraps the user endpoints of the HTTP API: fetching a user, searching, and editing this user's
 * own profile and password. Each method is one suspend request through UserContext's current
 * client.
 */
package com.calvalix.tk.repository

import com.calvalix.tk.client.UserContext
import com.calvalix.tk.dto.ChangePasswordRequest
import com.calvalix.tk.dto.UpdateProfileRequest
import com.calvalix.tk.dto.UserDto
import java.net.URLEncoder

/** User profiles: look-up, search, this user's profile and password. */
class UserRepository(private val userContext: UserContext) {
    private val api get() = userContext.apiClient

    /**
     * uid goes into the path as given.
     */
    suspend fun getUser(uid: String): UserDto = api.get("/api/users/$uid")

    /** The user whose account or uid is query, or null. */
    suspend fun searchUser(query: String): UserDto? =
        api.get<List<UserDto>>("/api/users/search?q=" + URLEncoder.encode(query, "UTF-8")).firstOrNull()

    /**
     * Returns the profile as the server stores it after the update.
     */
    suspend fun updateProfile(request: UpdateProfileRequest): UserDto = api.put("/api/users/me", request)

    /**
     * Both passwords are sent in the request body.
     */
    suspend fun changePassword(oldPassword: String, newPassword: String): Unit =
        api.put("/api/users/me/password", ChangePasswordRequest(oldPassword, newPassword))
}

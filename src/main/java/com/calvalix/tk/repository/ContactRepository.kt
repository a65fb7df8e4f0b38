/*
 * Wraps the contact endpoints of the HTTP API for the logged-in user: friends, friend requests,
 * remarks and the blacklist. Each method is one suspend request through the client that
 * UserContext holds at the time of the call, and errors reach the caller.
 */
package com.calvalix.tk.repository

import com.calvalix.tk.client.UserContext
import com.calvalix.tk.dto.ApplyFriendRequest
import com.calvalix.tk.dto.FriendApplyDto
import com.calvalix.tk.dto.FriendDto
import com.calvalix.tk.dto.UpdateRemarkRequest
import com.calvalix.tk.dto.UserDto

/** Friends, friend requests, remarks and the blacklist of the logged-in user. */
class ContactRepository(private val userContext: UserContext) {
    /**
     * Read again on every call, so it follows the client UserContext holds.
     */
    private val api get() = userContext.apiClient

    suspend fun getFriends(): List<FriendDto> = api.get("/api/contacts/friends")

    /**
     * remark defaults to "".
     */
    suspend fun applyFriend(toUid: String, remark: String = ""): Unit =
        api.post("/api/contacts/applies", ApplyFriendRequest(toUid, remark))

    /** Requests sent to this user. */
    suspend fun getApplies(): List<FriendApplyDto> = api.get("/api/contacts/applies")

    /**
     * Posts Unit because the request id in the path is all the server is given.
     */
    suspend fun acceptApply(applyId: String): Unit = api.post("/api/contacts/applies/$applyId/accept", Unit)

    suspend fun updateRemark(uid: String, remark: String): Unit =
        api.put("/api/contacts/friends/$uid/remark", UpdateRemarkRequest(remark))

    /**
     * Ids here go into the path as given, with no encoding.
     */
    suspend fun deleteFriend(uid: String): Unit = api.delete("/api/contacts/friends/$uid")

    /**
     * Blocking and unblocking use the same path, with POST to add and DELETE to remove.
     */
    suspend fun blockUser(uid: String): Unit = api.post("/api/contacts/blacklist/$uid", Unit)

    suspend fun unblockUser(uid: String): Unit = api.delete("/api/contacts/blacklist/$uid")

    suspend fun getBlacklist(): List<UserDto> = api.get("/api/contacts/blacklist")
}

/*
 * Wraps the channel endpoints of the HTTP API, one suspend call per request, with each result
 * decoded into DTOs by the API client. The client is taken from UserContext on every call rather
 * than kept, so a changed client is used at once. Ids and tokens placed in URL paths are encoded
 * first with enc. Failures are not caught here; they reach the caller.
 */
package com.calvalix.tk.repository

import com.calvalix.tk.client.UserContext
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
import java.net.URLEncoder

/** Channels (personal chats and groups) through the HTTP API. */
class ChannelRepository(private val userContext: UserContext) {
    /**
     * A getter, not a stored value, so each call sees whatever client UserContext holds at that
     * moment.
     */
    private val api get() = userContext.apiClient

    /**
     * Form-encodes a path segment so a slash or space cannot change the route. For example, "a
     * b/c" becomes "a+b%2Fc".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * The return type is nullable, so the caller must handle a missing channel.
     */
    suspend fun getChannel(chatId: String): ChatDto? = api.get("/api/channels/${enc(chatId)}")

    /** The personal chat between this user and peerUid, created on first use; named after the peer. */
    suspend fun ensurePersonalChannel(peerUid: String): ChatDto =
        api.post("/api/channels/personal", PersonalChannelRequest(peerUid))

    /**
     * avatar defaults to "", and the request carries the name, avatar and member uids.
     */
    suspend fun createGroup(name: String, members: List<String>, avatar: String = ""): ChatDto =
        api.post("/api/channels/group", CreateGroupRequest(name, avatar, members))

    /** Null fields stay as they are. */
    suspend fun updateChannel(chatId: String, name: String? = null, avatar: String? = null, notice: String? = null): ChatDto =
        api.put("/api/channels/${enc(chatId)}", UpdateChatRequest(name, avatar, notice))

    /** Uploads the bytes as the group's avatar. */
    suspend fun uploadGroupAvatar(chatId: String, bytes: ByteArray, fileName: String): ChatDto =
        api.decode(api.upload("/api/channels/${enc(chatId)}/avatar", bytes, fileName))

    /**
     * Sets the mute flag for the whole group.
     */
    suspend fun setMutedAll(chatId: String, mutedAll: Boolean): Unit =
        api.put("/api/channels/${enc(chatId)}/muted-all", MutedRequest(mutedAll))

    suspend fun getMembers(chatId: String): List<GroupMemberDto> = api.get("/api/channels/${enc(chatId)}/members")

    /**
     * Mutes or unmutes one member; both ids are encoded.
     */
    suspend fun muteMember(chatId: String, uid: String, muted: Boolean): Unit =
        api.put("/api/channels/${enc(chatId)}/members/${enc(uid)}/muted", MutedRequest(muted))

    /**
     * Removes the member with a DELETE on the member's path.
     */
    suspend fun kickMember(chatId: String, uid: String): Unit = api.delete("/api/channels/${enc(chatId)}/members/${enc(uid)}")

    /**
     * Adds the listed uids to the group with a POST on the members collection.
     */
    suspend fun inviteMembers(chatId: String, uids: List<String>): Unit =
        api.post("/api/channels/${enc(chatId)}/members", InviteMembersRequest(uids))

    suspend fun createInviteLink(chatId: String, request: CreateInviteLinkRequest): InviteLinkDto =
        api.post("/api/channels/${enc(chatId)}/invite-links", request)

    suspend fun getInviteLinks(chatId: String): List<InviteLinkDto> = api.get("/api/channels/${enc(chatId)}/invite-links")

    /**
     * Sends Unit as the body, because the token in the path carries all the request needs.
     */
    suspend fun useInviteLink(token: String): JoinByLinkResultDto = api.post("/api/invite-links/${enc(token)}/join", Unit)

    /**
     * Leaving is a POST on the channel; dissolving, below, deletes the channel itself.
     */
    suspend fun leaveGroup(chatId: String): Unit = api.post("/api/channels/${enc(chatId)}/leave", Unit)

    suspend fun dissolveGroup(chatId: String): Unit = api.delete("/api/channels/${enc(chatId)}")
}

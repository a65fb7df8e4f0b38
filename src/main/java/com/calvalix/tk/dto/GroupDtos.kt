/*
 * Serializable shapes of group members, invite links and the small group requests; each default
 * fills a key missing from the decoded input.
 */
package com.calvalix.tk.dto

import kotlinx.serialization.Serializable

/** A group member as the members list shows it; role: 0 member, 1 admin, 2 owner. */
@Serializable
data class GroupMemberDto(
    val uid: String,
    val name: String,
    val avatar: String = "",
    val role: Int = 0,
    val muted: Boolean = false,
)

/** An invite link of a group; maxUses 0 = unlimited, expiresAt null = never. */
@Serializable
data class InviteLinkDto(
    val token: String,
    val chatId: String,
    val name: String = "",
    val maxUses: Int = 0,
    val useCount: Int = 0,
    val expiresAt: Long? = null,
)

/**
 * Names the other user of a personal chat.
 */
@Serializable
data class PersonalChannelRequest(val peerUid: String)

@Serializable
data class MutedRequest(val muted: Boolean)

@Serializable
data class InviteMembersRequest(val members: List<String>)

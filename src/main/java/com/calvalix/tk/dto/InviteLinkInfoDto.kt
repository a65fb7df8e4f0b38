/*
 * Serializable chat summary with id, name, member count and an expiry that defaults to null.
 */
package com.calvalix.tk.dto

import kotlinx.serialization.Serializable

@Serializable
data class InviteLinkInfoDto(
    val chatId: String,
    val chatName: String,
    val memberCount: Int,
    val expiresAt: Long? = null,
)

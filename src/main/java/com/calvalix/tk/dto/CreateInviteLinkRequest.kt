/*
 * Serializable request body for an invite link; every field may be omitted, defaulting to null.
 */
package com.calvalix.tk.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateInviteLinkRequest(
    val name: String? = null,
    val maxUses: Int? = null,
    val expiresIn: Long? = null
)

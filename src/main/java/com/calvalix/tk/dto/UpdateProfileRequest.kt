/*
 * Serializable profile update body; an omitted name, avatar or integer sex decodes as null.
 */
package com.calvalix.tk.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(
    val name: String? = null,
    val avatar: String? = null,
    val sex: Int? = null
)

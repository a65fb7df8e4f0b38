/*
 * Serializable chat update body; each field is optional and decodes as null when omitted.
 */
package com.calvalix.tk.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateChatRequest(
    val name: String? = null,
    val avatar: String? = null,
    val notice: String? = null
)

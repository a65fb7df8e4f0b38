/*
 * Serializable result pairing a joined flag with the chat's id and name.
 */
package com.calvalix.tk.dto

import kotlinx.serialization.Serializable

@Serializable
data class JoinByLinkResultDto(
    val joined: Boolean,
    val chatId: String,
    val chatName: String,
)

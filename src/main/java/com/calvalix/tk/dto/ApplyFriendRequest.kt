/*
 * Serializable body with a target uid and an optional remark that defaults to empty.
 */
package com.calvalix.tk.dto

import kotlinx.serialization.Serializable

@Serializable
data class ApplyFriendRequest(
    val toUid: String,
    val remark: String = "",
)

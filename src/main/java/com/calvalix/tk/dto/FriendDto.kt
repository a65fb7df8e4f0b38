/*
 * Serializable shapes of friend data and of the friend-apply, remark and password requests;
 * displayName is the only logic.
 */
package com.calvalix.tk.dto

import kotlinx.serialization.Serializable

/** A friend as the owner sees it: remark is the owner's own name for the friend ("" = none). */
@Serializable
data class FriendDto(
    val uid: String,
    val account: String = "",
    val name: String = "",
    val avatar: String = "",
    val sex: Int = 0,
    val remark: String = "",
) {
    /**
     * A non-empty remark always wins; an empty remark shows name instead.
     */
    val displayName: String get() = remark.ifEmpty { name }
}

@Serializable
data class FriendApplyDto(
    val applyId: String,
    val fromUid: String,
    val fromName: String = "",
    val fromAvatar: String = "",
    val remark: String = "",
    val accepted: Boolean = false,
)

@Serializable
data class UpdateRemarkRequest(val remark: String)

@Serializable
data class ChangePasswordRequest(val oldPassword: String, val newPassword: String)

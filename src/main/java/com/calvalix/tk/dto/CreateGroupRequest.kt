package com.calvalix.tk.dto

import kotlinx.serialization.Serializable

// ──────────────────── 群聊请求 ────────────────────

@Serializable
data class CreateGroupRequest(
    val name: String,
    val avatar: String = "",
    val members: List<String>
)

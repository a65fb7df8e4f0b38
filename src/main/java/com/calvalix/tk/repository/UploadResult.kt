package com.calvalix.tk.repository

import kotlinx.serialization.Serializable

/**
 * 上传结果
 */
@Serializable
data class UploadResult(
    val path: String,
    val thumbnailPath: String = ""
)

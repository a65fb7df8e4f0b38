/*
 * Models an upload reply carrying a file path and a thumbnail path.
 */
package com.calvalix.tk.repository

import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so decoding succeeds when either is missing.
 */
@Serializable
private data class UploadResponse(
    val path: String = "",
    val thumbnailPath: String = ""
)

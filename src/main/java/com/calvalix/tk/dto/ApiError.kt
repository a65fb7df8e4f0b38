/*
 * Serializable error payload in which error defaults to message and code defaults to 0.
 */
package com.calvalix.tk.dto

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(
    val code: Int = 0,
    val message: String,
    val error: String = message,
)

/*
 * Holds one user row with name, avatar URL and update timestamp.
 */
package com.calvalix.tk.database

data class Users(
    val uid: String,
    val name: String,
    val avatar_url: String,
    val updated_at: Long,
)

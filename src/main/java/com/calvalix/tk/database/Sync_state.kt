/*
 * Holds one key and string value pair of sync state.
 */
package com.calvalix.tk.database

data class Sync_state(
    val key: String,
    val value_: String,
)

/*
 * Pairs a channel identifier with its read sequence number.
 */
package com.calvalix.tk.database

data class Read_positions(
    val channel_id: String,
    val read_seq: Long,
)

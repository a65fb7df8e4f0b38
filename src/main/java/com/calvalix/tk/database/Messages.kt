/*
 * Holds one stored message row, pairing channel and sequence identifiers with sender details, a
 * byte payload and delivery state.
 */
package com.calvalix.tk.database

data class Messages(
    val channel_id: String,
    val client_msg_no: String,
    val seq: Long,
    val message_id: String,
    val sender_uid: String,
    val sender_name: String,
    val packet_type: Long,
    val body: ByteArray,
    val flags: Long,
    val is_local_deleted: Long,
    val send_status: Long,
    val upload_progress: Double,
    val created_at: Long,
)

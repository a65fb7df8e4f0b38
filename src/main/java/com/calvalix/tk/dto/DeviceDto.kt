package com.calvalix.tk.dto

import kotlinx.serialization.Serializable

/** deviceFlag: 0 phone, 1 desktop, 2 web. online: a TCP connection is open. */
@Serializable
data class DeviceDto(
    val deviceId: String,
    val deviceName: String = "",
    val deviceFlag: Int = 0,
    val lastLoginAt: Long = 0,
    val online: Boolean = false,
)

/*
 * Does the same as refreshDevices: it passes the user context and both states straight to
 * loadDevices, with no try/catch of its own.
 */
package com.calvalix.tk

import androidx.compose.runtime.MutableState

import com.calvalix.tk.client.UserContext
import com.calvalix.tk.dto.DeviceDto

/**
 * Reloads the device list.
 */
internal suspend fun reloadDevices(
    userContext: UserContext,
    isLoading: MutableState<Boolean>,
    devices: MutableState<List<DeviceDto>>,
) {
    loadDevices(userContext, isLoading, devices)
}

/*
 * Passes the user context and both states straight to loadDevices, and unlike kickAndReloadDevices
 * adds no error handling of its own.
 */
package com.calvalix.tk

import androidx.compose.runtime.MutableState

import com.calvalix.tk.client.UserContext
import com.calvalix.tk.dto.DeviceDto

internal suspend fun refreshDevices(
    userContext: UserContext,
    isLoading: MutableState<Boolean>,
    devices: MutableState<List<DeviceDto>>,
) {
    loadDevices(userContext, isLoading, devices)
}

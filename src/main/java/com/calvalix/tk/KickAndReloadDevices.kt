/*
 * Kicks one device through the user context, then reloads the device list into the given loading
 * and list states.
 */
package com.calvalix.tk

import androidx.compose.runtime.MutableState

import com.calvalix.tk.client.UserContext
import com.calvalix.tk.dto.DeviceDto
import com.calvalix.tk.util.AppLog

internal suspend fun kickAndReloadDevices(
    userContext: UserContext,
    deviceId: String,
    isLoading: MutableState<Boolean>,
    devices: MutableState<List<DeviceDto>>,
) {
    try {
        userContext.kickDevice(deviceId)
        // Runs only after the kick returns normally; an exception from either step is logged as an
        // error and not rethrown.
        loadDevices(userContext, isLoading, devices)
    } catch (e: Exception) {
        AppLog.e("App", "kickDevice failed", e)
    }
}

package com.calvalix.tk.ui.screen

import androidx.compose.runtime.Composable
import com.calvalix.tk.dto.DeviceDto

@Composable
fun DeviceManagementScreen(
    devices: List<DeviceDto>,
    currentDeviceId: String,
    isLoading: Boolean,
    onRevoke: (deviceId: String) -> Unit,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
) {
    TODO()
}

/** The label of a device that has no name: deviceFlag 0 phone, 1 desktop, 2 web. */
fun deviceFlagLabel(flag: Int): String = when (flag) {
    0 -> "Phone"
    1 -> "Desktop"
    2 -> "Web"
    else -> "Unknown"
}

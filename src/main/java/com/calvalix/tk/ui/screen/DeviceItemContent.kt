/*
 * Renders one row of a lazy device list showing name, id, a phone icon and, for other devices, a
 * Kick button. Pressing Kick only writes the device into the caller's shared kickTarget state, so
 * the kick itself is left to whoever reads that state.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calvalix.tk.dto.DeviceDto

// Row of the device list; devices without a name are shown by their flag label.
@Composable
internal fun LazyItemScope.DeviceItemContent(
    items: List<DeviceDto>,
    index: Int,
    currentDeviceId: String,
    kickTarget: MutableState<DeviceDto?>,
) {
    // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
    val device = items[index]
    val isCurrentDevice = device.deviceId == currentDeviceId
    // ifEmpty replaces only an empty name, so a name made of spaces is shown as it is.
    val nameText = device.deviceName.ifEmpty { deviceFlagLabel(device.deviceFlag) }
    ListItem(
        headlineContent = {
            Text(if (isCurrentDevice) "$nameText (current)" else nameText)
        },
        supportingContent = {
            Text(device.deviceId)
        },
        leadingContent = {
            Icon(Icons.Default.Phone, contentDescription = null)
        },
        trailingContent = {
            // The current device cannot kick itself out.
            if (!isCurrentDevice) {
                // A press on another row overwrites any earlier target, so only the most recent
                // pick is kept.
                TextButton(onClick = { kickTarget.value = device }) {
                    Text("Kick")
                }
            }
        }
    )
}

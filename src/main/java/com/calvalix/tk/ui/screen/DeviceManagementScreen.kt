/*
 * Lists the account's devices, which the caller supplies together with isLoading, and refreshes
 * them through onRefresh. Tapping a row can set kickTarget, and a non-null kickTarget opens a
 * confirmation dialog. Confirming takes one of two paths. For an online device,
 * kickAndReloadDevices receives the kicking and shown states along with the device id. For an
 * offline device, onRevoke passes the id back to the caller. Each path clears kickTarget before it
 * acts.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.calvalix.tk.client.LocalUserContext
import com.calvalix.tk.dto.DeviceDto
import com.calvalix.tk.kickAndReloadDevices
import kotlinx.coroutines.launch

/**
 * The devices logged in to this account, the current one marked. Kick, after a confirmation, ends
 * another device's session: an online one is kicked, an offline one's login revoked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceManagementScreen(
    devices: List<DeviceDto>,
    currentDeviceId: String,
    isLoading: Boolean,
    onRevoke: (deviceId: String) -> Unit,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
) {
    // The user context from the composition; kickAndReloadDevices needs it for the online path.
    val userContext = LocalUserContext.current
    val scope = rememberCoroutineScope()
    // The device awaiting confirmation: non-null shows the dialog and null hides it.
    val kickTarget = remember { mutableStateOf<DeviceDto?>(null) }
    // The list as given, until a kick reloads it here.
    val shown = remember(devices) { mutableStateOf(devices) }
    // Handed to kickAndReloadDevices together with shown; while it is true the progress bar is
    // displayed.
    val kicking = remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = devicesTitle,
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
                actions = { IconButton(onClick = onRefresh) { Icon(Icons.Default.Refresh, "Refresh") } },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The bar shows both for the caller's own load and for a kick in flight.
            if (isLoading || kicking.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            LazyColumn {
                // Rows are indexed rather than keyed. Each row gets the whole list, its index, the
                // current device id and the kickTarget state it may set.
                items(shown.value.size) { index ->
                    DeviceItemContent(shown.value, index, currentDeviceId, kickTarget)
                }
            }
        }
    }

    // The dialog exists only while kickTarget holds a device. An unnamed device is shown by its
    // flag label instead.
    kickTarget.value?.let { device ->
        AlertDialog(
            onDismissRequest = { kickTarget.value = null },
            icon = personSurface,
            title = kickDeviceTitle,
            text = { Text(device.deviceName.ifEmpty { deviceFlagLabel(device.deviceFlag) }) },
            confirmButton = {
                TextButton(onClick = {
                    kickTarget.value = null
                    // A device with no open connection has nothing to signal: its login is revoked instead.
                    if (device.online) {
                        // Launched in the screen's scope, so the coroutine is cancelled if the
                        // screen leaves composition.
                        scope.launch { kickAndReloadDevices(userContext, device.deviceId, kicking, shown) }
                    } else {
                        // Revoking is left entirely to the caller; this screen does not reload the
                        // list here.
                        onRevoke(device.deviceId)
                    }
                }, content = kickTextButtonContent)
            },
            dismissButton = { TextButton(onClick = { kickTarget.value = null }, content = cancelTextButtonContent) },
        )
    }
}

/** The label of a device that has no name: deviceFlag 0 phone, 1 desktop, 2 web. */
fun deviceFlagLabel(flag: Int): String = when (flag) {
    // Any other flag, such as 5 or -1, falls through to "Unknown".
    0 -> "Phone"
    1 -> "Desktop"
    2 -> "Web"
    else -> "Unknown"
}

/*
 * Provides fixed composable lambdas for the "Me" screen: the top bar with its title, a label and
 * icon for each profile or settings entry, labels for three theme choices, and a logout label and
 * icon drawn in the theme's error color. Each is a top-level value, so reading it always returns
 * the same lambda object rather than building a new one.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

// Static composable content used by MeScreen.

internal val meTitle: @Composable () -> Unit = @Composable {
    Text("Me")
}

/**
 * TopAppBar is an experimental Material3 API, so the opt-in sits on the property that holds the
 * lambda calling it.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal val meTopAppBar: @Composable () -> Unit = @Composable {
    // The title slot gets the meTitle lambda object itself, not a new wrapper around it.
    TopAppBar(title = meTitle)
}

internal val editProfileText: @Composable () -> Unit = @Composable {
    Text("Edit Profile")
}

internal val editProfileIcon: @Composable () -> Unit = @Composable {
    // A null contentDescription marks the icon as decorative, so accessibility services skip it.
    Icon(Icons.Default.Edit, contentDescription = null)
}

internal val changePasswordText: @Composable () -> Unit = @Composable {
    Text("Change Password")
}

internal val changePasswordIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.Lock, contentDescription = null)
}

internal val blacklistText: @Composable () -> Unit = @Composable {
    Text("Blacklist")
}

internal val blacklistIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.Block, contentDescription = null)
}

internal val devicesText: @Composable () -> Unit = @Composable {
    Text("Devices")
}

internal val devicesIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.Devices, contentDescription = null)
}

internal val qrCodeText: @Composable () -> Unit = @Composable {
    Text("My QR Code")
}

internal val qrCodeIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.QrCode2, contentDescription = null)
}

internal val themeText: @Composable () -> Unit = @Composable {
    Text("Theme")
}

internal val themeIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.Settings, contentDescription = null)
}

/**
 * These theme labels are plain text and carry no selected state.
 */
internal val systemThemeText: @Composable () -> Unit = @Composable {
    Text("System")
}

internal val lightThemeText: @Composable () -> Unit = @Composable {
    Text("Light")
}

internal val darkThemeText: @Composable () -> Unit = @Composable {
    Text("Dark")
}

internal val logoutText: @Composable () -> Unit = @Composable {
    // The error color is read from MaterialTheme during composition, so it follows whichever color
    // scheme is active.
    Text(text = "Logout", color = MaterialTheme.colorScheme.error)
}

internal val logoutIcon: @Composable () -> Unit = @Composable {
    // The auto-mirrored icon flips horizontally in right-to-left layouts.
    Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null, tint = MaterialTheme.colorScheme.error)
}

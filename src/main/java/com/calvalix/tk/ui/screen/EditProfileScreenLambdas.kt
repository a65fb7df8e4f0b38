/*
 * Fixed texts and the camera icon that EditProfileScreen puts into its title, its avatar button,
 * its name field and its three sex chips.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Fixed content for EditProfileScreen, each lambda built once.
 */
internal val editProfileTitle: @androidx.compose.runtime.Composable () -> Unit = {
    Text("Edit Profile")
}

/**
 * The RowScope receiver means this only fits Row-based content slots such as a Button's; the fixed
 * 16.dp keeps the icon small beside label text.
 */
internal val changeAvatarIcon: @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Icon(Icons.Default.CameraAlt, "Change avatar", Modifier.size(16.dp))
}

/**
 * The name field's label.
 */
internal val displayNameLabel: @androidx.compose.runtime.Composable () -> Unit = {
    Text("Display Name")
}

/**
 * The chip for sex code 0.
 */
internal val notSetText: @androidx.compose.runtime.Composable () -> Unit = {
    Text("Not set")
}

/**
 * The chip for sex code 1.
 */
internal val maleText: @androidx.compose.runtime.Composable () -> Unit = {
    Text("Male")
}

/**
 * The chip for sex code 2.
 */
internal val femaleText: @androidx.compose.runtime.Composable () -> Unit = {
    Text("Female")
}

/*
 * Fixed slot contents for DeviceManagementScreen's top bar and kick dialog: button texts, titles,
 * and a person badge. The badge is a 40dp surface that holds a centred 20dp icon.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each val holds one lambda instance for the life of the program, so every recomposition that
 * reads it gets the same object.
 */
internal val kickTextButtonContent: @Composable RowScope.() -> Unit =
    @Composable { Text("Kick") }

/**
 * The dismiss button's label. The RowScope receiver matches TextButton's content slot.
 */
internal val cancelTextButtonContent: @Composable RowScope.() -> Unit =
    @Composable { Text("Cancel") }

/**
 * The kick dialog's title.
 */
internal val kickDeviceTitle: @Composable () -> Unit =
    @Composable { Text("Kick Device") }

/**
 * The top bar's title.
 */
internal val devicesTitle: @Composable () -> Unit =
    @Composable { Text("Devices") }

/**
 * Only personSurface uses this, as its content.
 */
internal val personIconBox: @Composable () -> Unit =
    @Composable {
        // Surface passes its 40dp minimum size down, so this Box fills it and Center puts the icon
        // in the middle instead of the top-left corner.
        Box(contentAlignment = Alignment.Center) {
            // With no description, screen readers skip the icon; the dialog's title and text carry
            // the meaning.
            Icon(
                Icons.Default.Person,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }

/**
 * Used as the dialog's icon slot.
 */
internal val personSurface: @Composable () -> Unit =
    @Composable {
        // A 20dp icon inside 40dp leaves a 10dp margin on each side.
        Surface(
            modifier = Modifier.size(40.dp),
            shape = MaterialTheme.shapes.small,
            color = MaterialTheme.colorScheme.surfaceVariant,
            content = personIconBox
        )
    }

/**
 * The same "Kick" text, typed for a RowScope content slot such as an OutlinedButton's.
 */
internal val kickOutlinedButtonContent: @Composable RowScope.() -> Unit =
    @Composable { Text("Kick") }

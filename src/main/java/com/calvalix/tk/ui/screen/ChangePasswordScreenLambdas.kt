/*
 * Holds fixed Compose content for a change-password screen: the title, a back icon, labels for
 * three password fields and a length hint. Each piece is a no-argument composable lambda kept in a
 * val of a singleton object.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ChangePasswordScreenLambdas {
    internal val changePasswordTitle: @Composable () -> Unit = {
        Text(
            text = "Change Password",
        )
    }

    /**
     * Duplicates the back icon in BlacklistScreenLambdas rather than sharing it.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
        )
    }

    internal val currentPasswordLabel: @Composable () -> Unit = {
        Text(
            text = "Current Password",
        )
    }

    internal val newPasswordLabel: @Composable () -> Unit = {
        Text(
            text = "New Password",
        )
    }

    /**
     * The hint only displays text; no length check happens here.
     */
    internal val minLengthHint: @Composable () -> Unit = {
        Text(
            text = "At least 6 characters",
        )
    }

    internal val confirmPasswordLabel: @Composable () -> Unit = {
        Text(
            text = "Confirm New Password",
        )
    }
}

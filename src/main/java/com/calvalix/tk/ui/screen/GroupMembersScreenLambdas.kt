/*
 * Holds fixed composable lambdas for the group members screen: menu entry texts, mute dialog
 * button labels and top bar icons. Each is created once as a value in this object, so every call
 * site passes the same instance instead of building a new lambda on each recomposition.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object GroupMembersScreenLambdas {
    internal val muteMemberMenuText: @Composable () -> Unit = {
        Text("Mute Member")
    }

    internal val kickMenuText: @Composable () -> Unit = {
        Text("Kick from Group")
    }

    /**
     * RowScope receiver, so this and cancelButtonLabel only fit Row-based content slots.
     */
    internal val muteButtonLabel: @Composable RowScope.() -> Unit = { Text("Mute") }

    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

    /**
     * Same text as muteMemberMenuText but a separate instance, so each can change on its own.
     */
    internal val muteMemberTitle: @Composable () -> Unit = { Text("Mute Member") }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and "Back" is what screen readers
     * announce for it.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }

    /**
     * Icon-only control, so the "Actions" description is its only label for screen readers.
     */
    internal val actionsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = "Actions"
        )
    }
}

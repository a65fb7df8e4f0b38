package com.calvalix.tk.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsGroupMembersScreen {
    @Suppress("ObjectPropertyName")
    internal val `lambda-1`: @Composable () -> Unit = {
        Text("Mute Member")
    }

    @Suppress("ObjectPropertyName")
    internal val `lambda-2`: @Composable () -> Unit = {
        Text("Kick from Group")
    }

    /**
     * RowScope receiver, so this and lambda-4 only fit Row-based content slots.
     */
    @Suppress("ObjectPropertyName")
    internal val `lambda-3`: @Composable RowScope.() -> Unit = { Text("Mute") }

    @Suppress("ObjectPropertyName")
    internal val `lambda-4`: @Composable RowScope.() -> Unit = { Text("Cancel") }

    /**
     * Same text as lambda-1 but a separate instance, so each can change on its own.
     */
    @Suppress("ObjectPropertyName")
    internal val `lambda-5`: @Composable () -> Unit = { Text("Mute Member") }

    @Suppress("ObjectPropertyName")
    internal val `lambda-6`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }

    /**
     * Icon-only control, so the "Actions" description is its only label for screen readers.
     */
    @Suppress("ObjectPropertyName")
    internal val `lambda-7`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = "Actions"
        )
    }
}

/*
 * Holds top-level composable lambdas that the profile screen passes into dialog, top bar, avatar
 * and button slots. Each `val` is created once, so every use shares one lambda instance. Values
 * typed `RowScope.() -> Unit` match button content slots, whose children are laid out in a row.
 * Plain `() -> Unit` values fill the slots that take no receiver.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ==================== Remark dialog ====================

internal val saveButtonLabel: @Composable RowScope.() -> Unit = { Text("Save") }

/**
 * Same text as `cancelDialogButtonLabel`, but kept as a separate value, so changing the remark
 * dialog's label leaves the delete dialog's label alone.
 */
internal val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

/**
 * `editRemarkTitle` and `remarkTitle` are two title variants with different wording, and the
 * caller chooses between them.
 */
internal val editRemarkTitle: @Composable () -> Unit = { Text("Edit Remark") }

internal val remarkTitle: @Composable () -> Unit = { Text("Remark") }

// ==================== Delete confirmation dialog ====================

internal val deleteButtonLabel: @Composable RowScope.() -> Unit = { Text("Delete") }

internal val cancelDialogButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val deleteFriendTitle: @Composable () -> Unit = { Text("Delete Friend") }

/**
 * Body text of the delete dialog, typed without a receiver so it fits a slot that takes a plain
 * composable.
 */
internal val deleteFriendMessage: @Composable () -> Unit = {
    Text("Are you sure you want to delete this friend?")
}

// ==================== Top app bar ====================

internal val profileTitle: @Composable () -> Unit = { Text("Profile") }

/**
 * The icon-only back control has no visible text, so `"Back"` is the only label screen readers
 * get.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back"
    )
}

// ==================== Avatar ====================

internal val avatarBox: @Composable () -> Unit = {
    Box(
        contentAlignment = Alignment.Center
    ) {
        // A null `contentDescription` marks the icon as decorative. The `Box` has no size
        // modifier, so it wraps this 48dp icon, and the tint follows the current theme's
        // `onPrimaryContainer` colour.
        Icon(
            imageVector = Icons.Default.Person,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = MaterialTheme.colorScheme.onPrimaryContainer
        )
    }
}

/**
 * Fills a slot that must receive content but should show nothing.
 */
internal val emptyContent: @Composable () -> Unit = {}

// ==================== Remark button ====================

internal val editRemarkButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Text("Remark")
}

// ==================== Friend actions ====================

internal val messageButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Text("Message")
}

/**
 * Text only, unlike `messageButtonContent`, which puts an 18dp icon and an 8dp gap before its
 * text.
 */
internal val deleteFriendButtonLabel: @Composable RowScope.() -> Unit = { Text("Delete Friend") }

// ==================== Blacklist actions ====================

internal val unblockButtonLabel: @Composable RowScope.() -> Unit = { Text("Unblock") }

// ==================== Non-friend actions ====================

internal val blockButtonLabel: @Composable RowScope.() -> Unit = { Text("Block") }

/**
 * Builds the same content as `messageButtonContent`, but as a separate value, so editing the
 * non-friend message button leaves the friend one unchanged.
 */
internal val messageButtonContentOther: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Text("Message")
}

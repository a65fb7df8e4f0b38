/*
 * Holds FriendAppliesScreen's slot contents: the title, the back icon, a person badge for every
 * request row, and the Accept button content. personAvatar wraps personIconBox in a 40dp
 * primary-container surface. The icon is tinted onPrimaryContainer, so it contrasts with that
 * surface. Every request row shows the same badge, whoever sent it.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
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
 * Each lambda is stored once in this object, so every caller shares the same instance instead of
 * building a new one on each recomposition.
 */
internal object FriendAppliesScreenLambdas {
    /**
     * The top bar's title.
     */
    internal val newFriendsTitle: @Composable () -> Unit = {
        Text("New Friends")
    }

    /**
     * The AutoMirrored arrow flips in right-to-left layouts; "Back" is its label for screen
     * readers.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }

    /**
     * With no size modifier, the icon takes Icon's default 24dp, which leaves 8dp on each side
     * inside the 40dp surface.
     */
    internal val personIconBox: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // Null description because the icon is decorative; the Box centres it inside the 40dp
            // surface of personAvatar.
            Icon(
                imageVector = Icons.Default.Person,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onPrimaryContainer
            )
        }
    }

    /**
     * A 40dp tinted square whose content is personIconBox, so the person icon sits centred on it.
     */
    internal val personAvatar: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.size(40.dp),
            shape = MaterialTheme.shapes.small,
            color = MaterialTheme.colorScheme.primaryContainer,
            content = personIconBox
        )
    }

    /**
     * RowScope receiver, so this only fits a Row-based slot. The icon has no description because
     * the "Accept" text already labels it.
     */
    internal val acceptButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(4.dp))
        Text("Accept")
    }
}

/*
 * Holds fixed Compose content for a blacklist screen: button labels, a dialog title, the screen
 * title, a back icon and a person avatar. Each piece is a lambda stored in a val of a singleton
 * object, so every use refers to the same lambda instance. Lambdas with a RowScope receiver fit
 * row-based slots such as button content, and the others fit plain composable slots.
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

internal object BlacklistScreenLambdas {
    /**
     * Has the same text as unblockButtonLabel but is a separate val, so changing one label leaves
     * the other as it is.
     */
    internal val unblockConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Unblock",
        )
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
        )
    }

    internal val unblockDialogTitle: @Composable () -> Unit = {
        Text(
            text = "Remove from Blacklist",
        )
    }

    internal val blacklistTitle: @Composable () -> Unit = {
        Text(
            text = "Blacklist",
        )
    }

    /**
     * The icon carries the "Back" description because it has no visible text of its own.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
        )
    }

    /**
     * Surface passes its 40.dp size down as minimum constraints, so this Box fills the avatar and
     * centers the 20.dp icon, which has no content description.
     */
    internal val personIconBox: @Composable () -> Unit = {
        Box(
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.Person,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }

    /**
     * Object properties initialize in declaration order, so personIconBox must stay declared above
     * this val or the content reference would be null.
     */
    internal val personAvatar: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.size(40.dp),
            shape = MaterialTheme.shapes.small,
            color = MaterialTheme.colorScheme.surfaceVariant,
            content = personIconBox,
        )
    }

    internal val unblockButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Unblock",
        )
    }
}

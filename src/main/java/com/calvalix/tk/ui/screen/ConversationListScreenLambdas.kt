/*
 * Keeps two fixed composable lambdas for the conversation list, a "Disconnected" badge and a
 * search icon, each held as one shared value.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ConversationListScreenLambdas {
    /**
     * The text colour assumes an error-container background, which this lambda does not draw
     * itself.
     */
    internal val disconnectedBadge: @Composable () -> Unit = { 
        val modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
        val color = MaterialTheme.colorScheme.onErrorContainer
        Text("Disconnected", modifier, color, style = MaterialTheme.typography.labelSmall)
    }

    /**
     * The grey tint is fixed, so the icon does not follow theme colour changes.
     */
    internal val searchIcon: @Composable () -> Unit = { 
        Icon(
           imageVector = Icons.Default.Search,
           contentDescription = "Search Messages",
           tint = Color(0xFF999999)
        )
    }
}

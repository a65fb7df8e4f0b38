@file:Suppress("ktlint")

package com.calvalix.tk.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Stateless content lambdas, one shared instance each, reused on every recomposition.
 */
internal object ComposableSingletonsCreateGroupScreenKt {
    internal val `lambda-1`: @Composable () -> Unit = { 
        Text(text = "Create Group")
    }

    /**
     * The AutoMirrored arrow flips in right-to-left layouts, and contentDescription gives screen
     * readers a label.
     */
    internal val `lambda-2`: @Composable () -> Unit = { 
        Icon(
           imageVector = Icons.AutoMirrored.Filled.ArrowBack,
           contentDescription = "Back"
        )
    }

    internal val `lambda-3`: @Composable () -> Unit = { 
        Icon(
           imageVector = Icons.Default.Check,
           contentDescription = "Create"
        )
    }

    internal val `lambda-4`: @Composable () -> Unit = { 
        Text(text = "Group Name")
    }
}

/*
 * Holds the fixed title, icons and label that CreateGroupScreen passes into its TopAppBar,
 * IconButton and OutlinedTextField slots, so these never change between recompositions.
 */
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
internal object CreateGroupScreenLambdas {
    /**
     * The fixed title text of the top bar.
     */
    internal val createGroupTitle: @Composable () -> Unit = { 
        Text(text = "Create Group")
    }

    /**
     * The AutoMirrored arrow flips in right-to-left layouts, and contentDescription gives screen
     * readers a label.
     */
    internal val backIcon: @Composable () -> Unit = { 
        Icon(
           imageVector = Icons.AutoMirrored.Filled.ArrowBack,
           contentDescription = "Back"
        )
    }

    /**
     * The check icon for the create action; "Create" is what screen readers announce for it.
     */
    internal val createIcon: @Composable () -> Unit = { 
        Icon(
           imageVector = Icons.Default.Check,
           contentDescription = "Create"
        )
    }

    /**
     * The label shown in and above the group name field.
     */
    internal val groupNameLabel: @Composable () -> Unit = { 
        Text(text = "Group Name")
    }
}

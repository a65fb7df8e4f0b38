/*
 * Shows incoming friend requests read from contactsViewModel's shared contacts state, refreshing
 * that state with loadFriends on entry. Each row offers Accept, which passes the request's applyId
 * to onAcceptApply. The screen never removes a row itself; the list changes only when the view
 * model's state does. An error held in the same state appears above the list.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.calvalix.tk.viewmodel.ContactsViewModel
import com.calvalix.tk.ui.screen.FriendAppliesScreenLambdas as Lambdas

/** The friend requests sent to this user, each with Accept. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FriendAppliesScreen(
    contactsViewModel: ContactsViewModel,
    onBack: () -> Unit,
    onAcceptApply: (logId: String) -> Unit,
) {
    // The same state the other contacts screens observe; this screen reads its applies and error.
    val state by contactsViewModel.contactsState.collectAsState()
    // Runs once per entry into composition; the rows come from state.applies.
    LaunchedEffect(Unit) { contactsViewModel.loadFriends() }

    Scaffold(
        topBar = {
            TopAppBar(title = Lambdas.newFriendsTitle, navigationIcon = { IconButton(onClick = onBack, content = Lambdas.backIcon) })
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Shown above the list whenever the state holds an error.
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            LazyColumn {
                // Keyed by applyId. An empty remark passes null as supportingContent, which gives
                // a one-line item.
                items(state.applies, key = { it.applyId }) { apply ->
                    ListItem(
                        headlineContent = { Text(apply.fromName) },
                        supportingContent = if (apply.remark.isNotEmpty()) ({ Text(apply.remark) }) else null,
                        leadingContent = Lambdas.personAvatar,
                        trailingContent = { Button(onClick = { onAcceptApply(apply.applyId) }, content = Lambdas.acceptButtonContent) },
                    )
                }
            }
        }
    }
}

package com.calvalix.tk.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.calvalix.tk.dto.UserDto
import com.calvalix.tk.repository.ContactRepository
import kotlinx.coroutines.launch
import com.calvalix.tk.ui.screen.BlacklistScreenLambdas as Lambdas

/** The blocked users; Unblock asks for confirmation first. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlacklistScreen(
    contactRepo: ContactRepository,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var blocked by remember { mutableStateOf<List<UserDto>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var unblockTarget by remember { mutableStateOf<UserDto?>(null) }

    LaunchedEffect(Unit) {
        try {
            blocked = contactRepo.getBlacklist()
        } catch (e: Exception) {
            error = e.message
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = Lambdas.blacklistTitle,
                navigationIcon = { IconButton(onClick = onBack, content = Lambdas.backIcon) },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            LazyColumn {
                items(blocked, key = { it.uid }) { user ->
                    ListItem(
                        headlineContent = { Text(user.name) },
                        supportingContent = { Text(user.account) },
                        leadingContent = Lambdas.personAvatar,
                        trailingContent = {
                            OutlinedButton(onClick = { unblockTarget = user }, content = Lambdas.unblockButtonLabel)
                        },
                    )
                }
            }
        }
    }

    unblockTarget?.let { user ->
        AlertDialog(
            onDismissRequest = { unblockTarget = null },
            title = Lambdas.unblockDialogTitle,
            text = { Text(user.name) },
            confirmButton = {
                TextButton(onClick = {
                    unblockTarget = null
                    scope.launch {
                        try {
                            contactRepo.unblockUser(user.uid)
                            blocked = contactRepo.getBlacklist()
                        } catch (e: Exception) {
                            error = e.message
                        }
                    }
                }, content = Lambdas.unblockConfirmLabel)
            },
            dismissButton = { TextButton(onClick = { unblockTarget = null }, content = Lambdas.cancelLabel) },
        )
    }
}

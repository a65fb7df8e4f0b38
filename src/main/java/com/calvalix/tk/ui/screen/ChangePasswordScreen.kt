package com.calvalix.tk.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.calvalix.tk.repository.UserRepository
import kotlinx.coroutines.launch
import com.calvalix.tk.ui.screen.ChangePasswordScreenLambdas as Lambdas

/** Current, new and confirmed password; a new password under 6 characters or a mismatch is refused here. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChangePasswordScreen(
    userRepo: UserRepository,
    onBack: () -> Unit,
    onSuccess: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var current by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val tooShort = newPassword.isNotEmpty() && newPassword.length < 6
    val mismatch = confirm.isNotEmpty() && confirm != newPassword

    Scaffold(
        topBar = {
            TopAppBar(
                title = Lambdas.changePasswordTitle,
                navigationIcon = { IconButton(onClick = onBack, content = Lambdas.backIcon) },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(
                value = current,
                onValueChange = { current = it },
                label = Lambdas.currentPasswordLabel,
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = newPassword,
                onValueChange = { newPassword = it },
                label = Lambdas.newPasswordLabel,
                supportingText = Lambdas.minLengthHint,
                isError = tooShort,
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = confirm,
                onValueChange = { confirm = it },
                label = Lambdas.confirmPasswordLabel,
                isError = mismatch,
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = {
                    error = when {
                        current.isEmpty() -> "Enter the current password"
                        newPassword.length < 6 -> "The new password needs at least 6 characters"
                        newPassword != confirm -> "The passwords do not match"
                        else -> null
                    }
                    if (error == null) scope.launch {
                        busy = true
                        try {
                            userRepo.changePassword(current, newPassword)
                            onSuccess()
                        } catch (e: Exception) {
                            error = e.message
                        } finally {
                            busy = false
                        }
                    }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
                content = saveButtonLabel,
            )
        }
    }
}

/*
 * Builds the login and register forms from one shared form. Each screen keeps its own field states
 * and hands AccountForm two things: a missing check, read on each tap, and a suspend submit.
 * AccountForm owns the error text and the busy flag and runs submit in its coroutine scope, so a
 * thrown exception becomes the shown error. AccountFields gives both screens the same account and
 * password inputs.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Account and password; the server fields show only when showAdvancedSettings.
 * onLogin throws with the server's message on a refused login, which is shown under the form.
 */
@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    onGotoRegister: () -> Unit,
    onLogin: suspend (String, String) -> Boolean,
    showAdvancedSettings: Boolean,
    savedBaseUrl: String,
    savedTcpHost: String,
    onConfigChanged: (String, String) -> Unit,
) {
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Seeded once from the saved values; later changes to savedBaseUrl or savedTcpHost do not
    // reset what the user typed.
    var baseUrl by remember { mutableStateOf(savedBaseUrl) }
    var tcpHost by remember { mutableStateOf(savedTcpHost) }

    // Submit passes the server fields on before the login call, and only when they are shown. The
    // account is trimmed but the password is sent as typed, and a password of only spaces passes
    // the isEmpty check. A false result from onLogin ends quietly with no error.
    AccountForm(
        title = "TeamTalk",
        action = "Login",
        missing = { "Account and password are required".takeIf { account.isBlank() || password.isEmpty() } },
        submit = {
            if (showAdvancedSettings) onConfigChanged(baseUrl, tcpHost)
            if (onLogin(account.trim(), password)) onLoginSuccess()
        },
        switchText = "Create an account",
        onSwitch = onGotoRegister,
    ) {
        AccountFields(account, { account = it }, password, { password = it })
        if (showAdvancedSettings) {
            OutlinedTextField(baseUrl, { baseUrl = it }, Modifier.fillMaxWidth(), label = { Text("Server URL") }, singleLine = true)
            OutlinedTextField(tcpHost, { tcpHost = it }, Modifier.fillMaxWidth(), label = { Text("TCP Host") }, singleLine = true)
        }
    }
}

/**
 * What the login and register screens share: the title, the fields, the error, and the button that
 * runs submit unless missing() names an empty field. An exception from submit shows its message.
 */
@Composable
internal fun AccountForm(
    title: String,
    action: String,
    missing: () -> String?,
    submit: suspend () -> Unit,
    switchText: String,
    onSwitch: () -> Unit,
    fields: @Composable () -> Unit,
) {
    var error by remember { mutableStateOf("") }
    // True while submit runs; it disables the button so a second tap cannot start a parallel
    // submit.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.headlineMedium)
        fields()
        if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
        Button(
            onClick = {
                missing()?.let {
                    error = it
                    return@Button
                }
                scope.launch {
                    busy = true
                    // Clearing the old error first means a successful submit leaves none behind.
                    error = ""
                    try {
                        submit()
                    } catch (e: Exception) {
                        // Falls back to the action name, giving for example "Login failed".
                        error = e.message ?: "$action failed"
                    } finally {
                        // Placed in finally so the button re-enables after both success and
                        // failure.
                        busy = false
                    }
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(action) }
        TextButton(onClick = onSwitch) { Text(switchText) }
    }
}

/**
 * The password field masks its text. Neither field trims input; that is left to the caller.
 */
@Composable
internal fun AccountFields(account: String, onAccount: (String) -> Unit, password: String, onPassword: (String) -> Unit) {
    OutlinedTextField(account, onAccount, Modifier.fillMaxWidth(), label = { Text("Account") }, singleLine = true)
    OutlinedTextField(
        password, onPassword, Modifier.fillMaxWidth(), label = { Text("Password") }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
    )
}

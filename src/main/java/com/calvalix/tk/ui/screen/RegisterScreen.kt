/*
 * Collects account, password and code for registration through the shared account form, which
 * checks for empty fields before calling onRegister.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/** Account, password and code; an empty field is refused here, before any request. */
@Composable
fun RegisterScreen(
    onRegisterSuccess: () -> Unit,
    onBackToLogin: () -> Unit,
    onRegister: suspend (String, String, String) -> Boolean,
) {
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }

    // Account and code are trimmed but the password is not. onRegisterSuccess runs only when
    // onRegister returns true; a false result shows nothing.
    AccountForm(
        title = "Register",
        action = "Register",
        missing = { "All fields are required".takeIf { account.isBlank() || password.isEmpty() || code.isBlank() } },
        submit = { if (onRegister(account.trim(), password, code.trim())) onRegisterSuccess() },
        switchText = "Back to login",
        onSwitch = onBackToLogin,
    ) {
        AccountFields(account, { account = it }, password, { password = it })
        // The code field has no filtering, so any text is accepted.
        OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("Code") }, singleLine = true)
    }
}

package com.calvalix.tk.ui.screen

import androidx.compose.runtime.Composable
import com.calvalix.tk.repository.UserRepository

@Composable
fun ChangePasswordScreen(
    userRepo: UserRepository,
    onBack: () -> Unit,
    onSuccess: () -> Unit,
) {
    TODO()
}

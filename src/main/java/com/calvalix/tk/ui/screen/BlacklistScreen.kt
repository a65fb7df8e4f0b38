package com.calvalix.tk.ui.screen

import androidx.compose.runtime.Composable
import com.calvalix.tk.repository.ContactRepository

@Composable
fun BlacklistScreen(
    contactRepo: ContactRepository,
    onBack: () -> Unit,
) {
    TODO()
}

package com.calvalix.tk.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.calvalix.tk.ThemeMode
import com.calvalix.tk.dto.UserDto

@Composable
fun MeScreen(
    currentUser: UserDto,
    imageBaseUrl: String,
    currentTheme: ThemeMode,
    onThemeChange: (ThemeMode) -> Unit,
    onEditProfile: () -> Unit,
    onPwdChange: () -> Unit,
    onBlacklist: () -> Unit,
    onDeviceClick: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    TODO()
}

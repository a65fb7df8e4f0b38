package com.calvalix.tk.ui.screen

import androidx.compose.runtime.Composable
import com.calvalix.tk.dto.UserDto
import com.calvalix.tk.repository.FileRepository
import com.calvalix.tk.repository.UserRepository

@Composable
fun EditProfileScreen(
    currentUser: UserDto,
    userRepo: UserRepository,
    fileRepo: FileRepository,
    imageBaseUrl: String,
    onBack: () -> Unit,
    onUserUpdated: (UserDto) -> Unit,
) {
    TODO()
}

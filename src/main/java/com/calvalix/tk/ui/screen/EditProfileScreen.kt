/*
 * Edits the current user's profile from local state seeded once from currentUser. There are two
 * save paths. Picking an image uploads it through fileRepo and at once saves only the new avatar
 * path with updateProfile. The Save action sends the trimmed name and the sex code, then calls
 * onUserUpdated and leaves through onBack. Both paths share busy and error. busy disables Save and
 * the avatar button, so neither path can start while the other runs. Each path hands the server's
 * returned user to onUserUpdated rather than the local values.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calvalix.tk.dto.UpdateProfileRequest
import com.calvalix.tk.dto.UserDto
import com.calvalix.tk.repository.FileRepository
import com.calvalix.tk.repository.UserRepository
import com.calvalix.tk.ui.component.Avatar
import com.calvalix.tk.ui.component.buildAvatarUrl
import com.calvalix.tk.ui.component.rememberFilePicker
import kotlinx.coroutines.launch

/**
 * Display name and sex, saved together; a picked avatar is uploaded and saved at once.
 * Every save hands the server's user to onUserUpdated.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditProfileScreen(
    currentUser: UserDto,
    userRepo: UserRepository,
    fileRepo: FileRepository,
    imageBaseUrl: String,
    onBack: () -> Unit,
    onUserUpdated: (UserDto) -> Unit,
) {
    // Coroutines started here are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // remember has no key, so the fields are seeded once; a later currentUser does not overwrite
    // edits in progress.
    var name by remember { mutableStateOf(currentUser.name) }
    // Sex codes match the chips below: 0 not set, 1 male, 2 female.
    var sex by remember { mutableIntStateOf(currentUser.sex) }
    // Changed only by the server's reply to an avatar save, never by the picker directly.
    var avatar by remember { mutableStateOf(currentUser.avatar) }
    var busy by remember { mutableStateOf(false) }
    // Null hides the message. An exception whose message is null also leaves nothing shown.
    var error by remember { mutableStateOf<String?>(null) }

    // The value returned here is the click handler of the change-avatar button. The block receives
    // the chosen bytes and file name.
    val pickAvatar = rememberFilePicker("image/*") { bytes, fileName ->
        scope.launch {
            busy = true
            try {
                // The upload runs first, and its returned path is what gets saved. A failed upload
                // jumps to the catch and skips the profile update.
                val path = fileRepo.uploadImage(bytes, fileName)
                // Only avatar is set in this request, so the name and sex being edited are not
                // sent with it.
                val updated = userRepo.updateProfile(UpdateProfileRequest(avatar = path))
                // Takes the server's value rather than the uploaded path, so the screen shows what
                // was stored.
                avatar = updated.avatar
                onUserUpdated(updated)
            } catch (e: Exception) {
                error = e.message
            } finally {
                busy = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = editProfileTitle,
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
                actions = {
                    TextButton(
                        onClick = {
                            scope.launch {
                                busy = true
                                try {
                                    // " Ann " is sent as "Ann". The avatar is not part of this
                                    // request.
                                    val updated = userRepo.updateProfile(UpdateProfileRequest(name = name.trim(), sex = sex))
                                    onUserUpdated(updated)
                                    // The screen is left only after a successful save; on failure
                                    // it stays open and shows the error.
                                    onBack()
                                } catch (e: Exception) {
                                    error = e.message
                                } finally {
                                    // Runs on both outcomes, so the buttons become usable again.
                                    busy = false
                                }
                            }
                        },
                        enabled = name.isNotBlank() && !busy,
                        content = saveButtonLabel,
                    )
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Reads avatar, so a new upload appears as soon as the reply sets it.
            Avatar(buildAvatarUrl(imageBaseUrl, avatar), name, size = 80.dp)
            // Disabled during either save, so two requests never overlap.
            TextButton(onClick = pickAvatar, enabled = !busy, content = changeAvatarIcon)
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = displayNameLabel,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Exactly one chip is selected, the one whose code equals sex; tapping a chip only
            // changes local state until Save.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(sex == 0, { sex = 0 }, notSetText)
                FilterChip(sex == 1, { sex = 1 }, maleText)
                FilterChip(sex == 2, { sex = 2 }, femaleText)
            }
            // Shown below the form whenever error is non-null.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

/*
 * Draws the Me tab as one scrolling column. At the top are the user's avatar, name, account and
 * sex label. Below are rows that open the profile editor, password change, blacklist and devices
 * pages, then a theme picker and logout. It keeps no state of its own: every tap goes to a caller
 * callback, and shared composable lambdas supply the row texts and icons.
 */
package com.calvalix.tk.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calvalix.tk.ThemeMode
import com.calvalix.tk.dto.UserDto
import com.calvalix.tk.ui.component.Avatar
import com.calvalix.tk.ui.component.buildAvatarUrl

/** The Me tab: the profile, its settings pages, the theme and logout. */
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
    // Vertical scroll keeps the lower rows, such as logout, reachable on short screens.
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        meTopAppBar()
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(buildAvatarUrl(imageBaseUrl, currentUser.avatar), currentUser.name, size = 64.dp)
            Column(Modifier.padding(start = 16.dp)) {
                Text(currentUser.name, style = MaterialTheme.typography.titleLarge)
                Text(currentUser.account, style = MaterialTheme.typography.bodyMedium)
                // Values 1 and 2 select a label; any other value shows none.
                when (currentUser.sex) {
                    1 -> maleText()
                    2 -> femaleText()
                }
            }
        }
        HorizontalDivider()
        // The whole row is clickable, not just its icon or text.
        ListItem(headlineContent = editProfileText, leadingContent = editProfileIcon, modifier = Modifier.clickable(onClick = onEditProfile))
        ListItem(headlineContent = changePasswordText, leadingContent = changePasswordIcon, modifier = Modifier.clickable(onClick = onPwdChange))
        ListItem(headlineContent = blacklistText, leadingContent = blacklistIcon, modifier = Modifier.clickable(onClick = onBlacklist))
        ListItem(headlineContent = devicesText, leadingContent = devicesIcon, modifier = Modifier.clickable(onClick = onDeviceClick))
        ListItem(
            headlineContent = themeText,
            leadingContent = themeIcon,
            supportingContent = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip is selected when currentTheme matches it. A tap only reports the
                    // choice, so the highlight moves once the caller passes the new theme back in.
                    FilterChip(currentTheme == ThemeMode.SYSTEM, { onThemeChange(ThemeMode.SYSTEM) }, systemThemeText)
                    FilterChip(currentTheme == ThemeMode.LIGHT, { onThemeChange(ThemeMode.LIGHT) }, lightThemeText)
                    FilterChip(currentTheme == ThemeMode.DARK, { onThemeChange(ThemeMode.DARK) }, darkThemeText)
                }
            },
        )
        HorizontalDivider()
        // Logout runs the callback directly, with no confirmation step here.
        ListItem(headlineContent = logoutText, leadingContent = logoutIcon, modifier = Modifier.clickable(onClick = onLogout))
    }
}

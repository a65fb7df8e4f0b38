/*
 * Holds the state of a logged-in session for the Compose UI. A back stack of destinations decides
 * the screen shown, since its top entry is the current one. The current user and the theme are
 * kept as snapshot state, and repositories are built on the shared UserContext. Changes to the
 * user and the theme go both to the local state and to their owner, the UserContext or the
 * onThemeChange callback, so the two stay in step. Block and unblock call the contact repository
 * and then reload the friends list.
 */
package com.calvalix.tk

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import com.calvalix.tk.client.UserContext
import com.calvalix.tk.dto.UserDto
import com.calvalix.tk.navigation.NavDestination
import com.calvalix.tk.repository.ChannelRepository
import com.calvalix.tk.repository.ContactRepository
import com.calvalix.tk.repository.FileRepository
import com.calvalix.tk.repository.UserRepository
import com.calvalix.tk.viewmodel.ContactsViewModel
import com.calvalix.tk.viewmodel.ConversationViewModel

/**
 * Reading this without a provider throws, so every screen that uses it must sit below the place
 * that provides an AndroidAppState.
 */
val LocalAppState = staticCompositionLocalOf<AndroidAppState> { error("no AndroidAppState") }

/**
 * The logged-in app's state: the back stack, the current user, the theme, the repositories
 * and the two view models that live across screens.
 */
class AndroidAppState(
    val userContext: UserContext,
    val conversationVm: ConversationViewModel,
    val contactsVm: ContactsViewModel,
    themeMode: ThemeMode,
    private val onThemeChange: (ThemeMode) -> Unit,
) {
    /**
     * Starts with Main and never drops below one entry, which lets navDestination call last()
     * without an empty check.
     */
    private val backStack = mutableStateListOf<NavDestination>(NavDestination.Main())

    val navDestination: NavDestination get() = backStack.last()

    var currentUser: UserDto by mutableStateOf(userContext.currentUser.value)
        private set

    var themeMode: ThemeMode by mutableStateOf(themeMode)
        private set

    val uid: String get() = userContext.uid
    val imageBaseUrl: String get() = userContext.apiClient.baseUrl

    val userRepo = UserRepository(userContext)
    val contactRepo = ContactRepository(userContext)
    val channelRepo = ChannelRepository(userContext)
    val fileRepo = FileRepository(userContext)

    /** Going to Main clears the stack down to it; a destination already on the stack is returned to. */
    fun navigateTo(dest: NavDestination) {
        if (dest is NavDestination.Main) backStack.clear()
        val open = backStack.indexOf(dest)
        // Example: with [Main, A, B], navigating to A cuts the stack back to [Main, A], while
        // navigating to C gives [Main, A, B, C]. Matching uses equals.
        if (open >= 0) backStack.removeRange(open + 1, backStack.size) else backStack.add(dest)
    }

    /** Pops up to popCount entries; the bottom one always stays. */
    fun navigateBack(popCount: Int = 1) {
        // With [Main, A] and popCount 3, the first pop leaves [Main] and the other two do nothing.
        repeat(popCount) { if (backStack.size > 1) backStack.removeAt(backStack.lastIndex) }
    }

    fun updateCurrentUser(user: UserDto) {
        currentUser = user
        userContext.updateCurrentUser(user)
    }

    fun toggleTheme(mode: ThemeMode) {
        themeMode = mode
        onThemeChange(mode)
    }

    suspend fun openChat(dest: NavDestination, chatId: String, chatType: Int, chatName: String) =
        ensurePersonalChannel(this, dest, chatId, chatType, chatName)

    suspend fun setRemark(contactsVm: ContactsViewModel, uid: String) = updateRemark(contactsVm, uid, "")

    suspend fun blockUser(uid: String) {
        try {
            contactRepo.blockUser(uid)
            // The friends list is reloaded only after the repository call succeeds. A failure of
            // either call is logged and not rethrown.
            contactsVm.loadFriends()
        } catch (e: Exception) {
            com.calvalix.tk.util.AppLog.e("App", "blockUser failed", e)
        }
    }

    suspend fun unblockUser(uid: String) {
        try {
            contactRepo.unblockUser(uid)
            contactsVm.loadFriends()
        } catch (e: Exception) {
            com.calvalix.tk.util.AppLog.e("App", "unblockUser failed", e)
        }
    }
}

/*
 * Drives the profile, password and device screens for users from StandInRule, checking both what
 * each screen shows and what reached the server or another client. Each test renders one screen or
 * a small switch between two, fills fields by their label or current text, taps buttons and polls
 * with waitFor. Server-side effects are then checked by logging in again, by reading the stub
 * store, or by calling from another UserContext. Profile changes are checked on bob's cache too,
 * which requires bob to hold a TCP connection before the edit.
 */
package com.calvalix.tk.contacts

import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.calvalix.tk.AndroidAppState
import com.calvalix.tk.LocalAppState
import com.calvalix.tk.ThemeMode
import com.calvalix.tk.StandInRule
import com.calvalix.tk.bareActivity
import com.calvalix.tk.client.ApiException
import com.calvalix.tk.client.LocalUserContext
import com.calvalix.tk.client.UserContext
import com.calvalix.tk.dto.LoginRequest
import com.calvalix.tk.dto.LoginResponse
import com.calvalix.tk.stubs.Friendship
import com.calvalix.tk.ui.screen.ChangePasswordScreen
import com.calvalix.tk.ui.screen.DeviceManagementScreen
import com.calvalix.tk.ui.screen.EditProfileScreen
import com.calvalix.tk.ui.screen.MeScreen
import com.calvalix.tk.viewmodel.ContactsViewModel
import com.calvalix.tk.viewmodel.ConversationViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.atomic.AtomicBoolean

/** Me, profile edit, password change and devices, through the screens against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MeTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()

    private val standIn = StandInRule()

    @get:Rule
    val chain = bareActivity(standIn, rule)

    /**
     * Polls cond through the compose rule for up to 5000 ms and throws if it never becomes true.
     */
    private fun waitFor(cond: () -> Boolean) = rule.waitUntil(5000) { cond() }

    /**
     * Reports whether any node carries text. Unlike assertExists, it can be used inside waitFor.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun nameAndSexChangeShowOnMeAndReachAFriendsCacheAndTheThemeSwitches() {
        val a = standIn.user("alice")
        val b = standIn.user("bob")
        // The mutual friendship makes bob a recipient of alice's profile changes.
        standIn.server.store.friendsOf(a.uid)[b.uid] = Friendship()
        standIn.server.store.friendsOf(b.uid)[a.uid] = Friendship()
        // bob must be connected before the edit, so the update reaches his cache live.
        runBlocking { b.connectTcp() }
        val app = AndroidAppState(a, ConversationViewModel(a), ContactsViewModel(a), ThemeMode.SYSTEM, {})
        rule.setContent {
            // The screen starts on EditProfileScreen. Only its onBack flips editing to false,
            // which switches the content to MeScreen.
            var editing by remember { mutableStateOf(true) }
            CompositionLocalProvider(LocalAppState provides app, LocalUserContext provides a) {
                if (editing) {
                    EditProfileScreen(app.currentUser, app.userRepo, app.fileRepo, app.imageBaseUrl,
                        onBack = { editing = false }, onUserUpdated = { app.updateCurrentUser(it) })
                } else {
                    MeScreen(app.currentUser, app.imageBaseUrl, app.themeMode, { app.toggleTheme(it) }, {}, {}, {}, {}, {})
                }
            }
        }
        // The name field is found by its current value "alice" and cleared before the new name is
        // typed under its label.
        rule.onNodeWithText("alice").performTextClearance()
        rule.onNodeWithText("Display Name").performTextInput("Alice Liddell")
        rule.onNodeWithText("Female").performClick()
        rule.onNodeWithText("Save").performClick()
        // Seeing "Me" means onBack has run after Save, so MeScreen now shows the saved name and
        // sex.
        waitFor { shown("Me") }
        rule.onNodeWithText("Alice Liddell").assertExists()
        rule.onNodeWithText("Female").assertExists()
        // bob's cache receives the new name over his connection, with no reload on his side.
        waitFor { b.localCache.getUser(a.uid)?.name == "Alice Liddell" }
        rule.onNodeWithText("Dark").performClick()
        // Tapping Dark goes through app.toggleTheme, which updates the state's themeMode.
        assertEquals(ThemeMode.DARK, app.themeMode)
    }

    @Test
    fun passwordChangeRefusesShortAndMismatchedOnScreenThenTheNewOneLogsIn() {
        val a = standIn.user("carol")
        val app = AndroidAppState(a, ConversationViewModel(a), ContactsViewModel(a), ThemeMode.SYSTEM, {})
        var done = false
        rule.setContent { ChangePasswordScreen(app.userRepo, onBack = {}, onSuccess = { done = true }) }
        rule.onNodeWithText("Current Password").performTextInput("secret1")
        // "abcde" has 5 characters, so the length check fires before the two fields are compared.
        rule.onNodeWithText("New Password").performTextInput("abcde")
        rule.onNodeWithText("Confirm New Password").performTextInput("abcde")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("The new password needs at least 6 characters").assertExists()
        // Appending "f" makes the new password "abcdef", which has 6 characters. The confirmation
        // still reads "abcde", so the mismatch message is shown next.
        rule.onNodeWithText("New Password").performTextInput("f")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("The passwords do not match").assertExists()
        // Both refusals happen on screen, so the stored password is still the original "secret1".
        assertEquals("secret1", standIn.server.store.account(a.uid).password)

        // Now both fields read "abcdef", and the save succeeds and calls onSuccess.
        rule.onNodeWithText("Confirm New Password").performTextInput("f")
        rule.onNodeWithText("Save").performClick()
        waitFor { done }
        runBlocking {
            assertEquals(a.uid, standIn.client().login("carol", "abcdef").uid)
            try {
                standIn.client().login("carol", "secret1")
                fail("old password accepted")
            } catch (e: ApiException) {
                // The old password is refused with HTTP 401, the status carried on ApiException.
                assertEquals(401, e.httpStatus)
            }
        }
    }

    @Test
    fun devicesMarkTheCurrentOneKickAnOnlineOneAndRevokeAnOfflineOne() {
        val a = standIn.user("dave")
        // Logs in as dave with an explicit device id and name through a raw post. The resulting
        // context is registered through standIn.session.
        fun login(deviceId: String, name: String): UserContext {
            val client = standIn.client()
            return standIn.session(client, runBlocking {
                client.post<LoginRequest, LoginResponse>("/api/auth/login", LoginRequest("dave", "secret1", deviceId, name))
            })
        }
        val other = login("desktop-1", "Laptop")
        // web-1 never connects over TCP, so it stays offline.
        login("web-1", "Browser")
        val forcedOut = AtomicBoolean(false)
        other.setOnForceLogout { forcedOut.set(true) }
        runBlocking { a.connectTcp(); other.connectTcp() }
        val devices = runBlocking { a.getDevices() }
        // The three devices are this device, desktop-1 and web-1.
        assertEquals(3, devices.size)
        var revoked: String? = null
        rule.setContent {
            CompositionLocalProvider(LocalUserContext provides a) {
                // The device list is fetched once and passed in. Removing Laptop after the kick
                // must therefore come from the screen itself.
                DeviceManagementScreen(devices, UserContext.DEVICE_ID, false, { revoked = it }, {}, {})
            }
        }
        // The current device is labelled "Android (current)" and gets no Kick button, so only the
        // other two devices show one.
        rule.onNodeWithText("Android (current)").assertExists()
        rule.onAllNodesWithText("Kick").assertCountEquals(2)
        rule.onAllNodesWithText("Kick")[0].performClick()
        rule.onNodeWithText("Kick Device").assertExists()
        // The first tap only opens the confirmation dialog. The dialog's own Kick button is chosen
        // by requiring a dialog ancestor.
        rule.onNode(hasText("Kick") and hasAnyAncestor(isDialog())).performClick()
        // The kicked online device receives a forced logout, and the screen stops listing it.
        waitFor { forcedOut.get() && !shown("Laptop") }
        runBlocking {
            try {
                // The kicked session's token no longer works: its next request fails with 401.
                other.getDevices()
                fail("kicked session still works")
            } catch (e: ApiException) {
                assertEquals(401, e.httpStatus)
            }
        }

        // web-1 is now first. Confirming a kick on an offline device goes to the screen's revoke
        // callback with the device id.
        rule.onAllNodesWithText("Kick")[0].performClick()
        rule.onNode(hasText("Kick") and hasAnyAncestor(isDialog())).performClick()
        assertEquals("web-1", revoked)
    }
}

/*
 * Drives MainActivity end to end under Robolectric against a StubServer that StandInRule starts.
 * That rule must wrap the compose rule, so the server address is stored before the activity
 * launches. MainActivityTest covers login, a failed login, registration and a remote kick.
 * RelaunchTest and BrokenSessionTest store a session in the rule's prepare block, so the activity
 * starts already signed in. Widgets are found by their semantics, and every wait polls the node
 * tree for up to 15 seconds while network results arrive.
 */
package com.calvalix.tk

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.test.platform.app.InstrumentationRegistry
import com.calvalix.tk.dto.CreateInviteLinkRequest
import com.calvalix.tk.repository.ChannelRepository
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.calvalix.tk.client.ApiClient
import com.calvalix.tk.dto.LoginRequest
import com.calvalix.tk.dto.LoginResponse
import com.calvalix.tk.dto.UserDto
import com.calvalix.tk.storage.TokenStorage
import com.calvalix.tk.stubs.Channel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The start and the session screens, through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * The set-text or click action keeps a plain text node with the same words out of the match,
     * since onNode fails when more than one node matches.
     */
    private fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(label))

    private fun button(text: String): SemanticsNodeInteraction = compose.onNode(hasClickAction() and hasText(text))

    /**
     * waitUntil throws if no node shows the text within 15 seconds.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun logIn(account: String, password: String) {
        field("Account").performTextInput(account)
        field("Password").performTextInput(password)
        button("Login").performClick()
    }

    /**
     * Registers directly through a fresh ApiClient on the stub server, without the UI, so the
     * account exists before the login form is used.
     */
    private fun registered(account: String) = runBlocking { standIn.client().register(account, "secret1", "c0de") }

    @Test
    fun loginLandsOnTabsAndAsksForTheWhitelist() {
        registered("amy")
        logIn("amy", "secret1")
        waitFor("通讯录")
        compose.onNodeWithText("会话").assertExists()
        compose.onNodeWithText("我的").assertExists()
        // The connect launched at login outlives the Login screen.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Disconnected")).fetchSemanticsNodes().isEmpty() }
        // nextStartedActivity takes the first activity the app started from Robolectric's record.
        // It must be the system request to ignore battery optimizations.
        val asked = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
    }

    @Test
    fun wrongPasswordShowsTheServersError() {
        registered("bob")
        logIn("bob", "wrong-pw")
        // The expected text comes from repeating the same bad login directly against the server,
        // so the server's wording is not written into the test. The screen must show exactly that
        // text.
        val message = runCatching { runBlocking { standIn.client().login("bob", "wrong-pw") } }.exceptionOrNull()!!.message!!
        waitFor(message)
    }

    @Test
    fun registerRefusesAnEmptyFieldThenLandsOnTabs() {
        button("Create an account").performClick()
        field("Account").performTextInput("cat")
        field("Password").performTextInput("secret1")
        button("Register").performClick()
        // With the Code field still empty, Register must be refused with this validation text.
        compose.onNodeWithText("All fields are required").assertExists()
        field("Code").performTextInput("c0de")
        button("Register").performClick()
        waitFor("通讯录")
    }

    @Test
    fun kickedSessionReturnsToLogin() {
        registered("eve")
        logIn("eve", "secret1")
        waitFor("通讯录")
        runBlocking {
            val other = standIn.client()
            // A second session for eve, logged in as a pc device, kicks the device cmp-android.
            // The app must then fall back to the start screen, which is detected by its Create an
            // account button.
            other.accessToken = other.post<LoginRequest, LoginResponse>("/api/auth/login", LoginRequest("eve", "secret1", "pc", "PC")).accessToken
            other.request("POST", "/api/devices/cmp-android/kick", null)
        }
        waitFor("Create an account")
    }
}

/** A launch with a stored session, as the previous run's login left it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RelaunchTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * These are set in the rule's prepare block, which runs before the activity starts, so the
     * tests can read them.
     */
    private lateinit var inviteToken: String
    private lateinit var fay: String
    private lateinit var hikers: Channel

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(StandInRule {
        val login = runBlocking { client().register("fay", "secret1", "c0de") }
        fay = login.uid
        TokenStorage().saveSession(login.accessToken, login.uid, ApiClient.json.encodeToString(UserDto.serializer(), login.user))
        val repo = ChannelRepository(user("gus"))
        val group = runBlocking { repo.createGroup("Hikers", emptyList()).chatId }
        // Keeps the server's own Channel object, so the membership checks read live server state.
        hikers = server.store.channels.getValue(group)
        inviteToken = runBlocking { repo.createInviteLink(group, CreateInviteLinkRequest()).token }
    }).around(compose)

    @Test
    fun storedSessionSkipsLoginAndLogoutReturnsToIt() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("通讯录")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("我的") and hasClickAction()).performClick()
        compose.onNode(hasText("Logout") and hasClickAction()).performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Create an account")).fetchSemanticsNodes().isNotEmpty() }
        // Logout must erase the stored session as well as return to the start screen.
        assertEquals(null, TokenStorage().loadSession())
    }

    @Test
    fun inviteLinkIntentJoinsTheGroupAndOpensItAndLeavingEndsOnTheTabs() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("通讯录")).fetchSemanticsNodes().isNotEmpty() }
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("teamtalk://join/$inviteToken"))
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, link)
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("成功加入群聊")).fetchSemanticsNodes().isNotEmpty() }
        // Advancing the test clock by two seconds lets delayed UI work after the join notice run.
        // After that, the group chat titled Hikers must appear.
        compose.mainClock.advanceTimeBy(2_000)
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Hikers")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(fay in hikers.members)

        // Back from Invite Members returns to the detail it came from, so Leave pops the detail and the chat.
        compose.onNodeWithContentDescription("详情").performClick()
        // Each step opens a new screen or dialog asynchronously, so the loop waits for a clickable
        // node with the step's text before clicking it.
        for (step in listOf("Invite Members", "←", "Leave Group", "Leave")) {
            compose.waitUntil(15_000) { compose.onAllNodes(hasText(step) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasText(step) and hasClickAction()).performClick()
        }
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("通讯录")).fetchSemanticsNodes().isNotEmpty() }
        // The leave must reach the server, so fay is missing from the live member map.
        assertFalse(fay in hikers.members)
    }
}

/** Launches whose stored session can't be resumed. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BrokenSessionTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(StandInRule(minVersion = 2) {
        val login = runBlocking { client().register("hal", "secret1", "c0de") }
        TokenStorage().saveSession(login.accessToken, login.uid, ApiClient.json.encodeToString(UserDto.serializer(), login.user))
    }).around(compose)

    @Test
    fun tooOldAVersionRaisesTheDialogAndClearsTheSession() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("版本不兼容")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Create an account").assertExists()
        assertEquals(null, TokenStorage().loadSession())
    }
}

package com.calvalix.tk.contacts

import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.calvalix.tk.AndroidAppState
import com.calvalix.tk.LocalAppState
import com.calvalix.tk.ThemeMode
import com.calvalix.tk.StandInRule
import com.calvalix.tk.bareActivity
import com.calvalix.tk.client.LocalUserContext
import com.calvalix.tk.client.UserContext
import com.calvalix.tk.ui.screen.SearchUsersScreen
import com.calvalix.tk.ui.screen.UserProfileScreen
import com.calvalix.tk.navigation.NavDestination
import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.stubs.Friendship
import com.calvalix.tk.viewmodel.ContactsViewModel
import com.calvalix.tk.viewmodel.ConversationViewModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Friends, requests, remark, block, delete and user search, through the view model and screens against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContactsTest {
    /**
     * Neither this rule nor standIn is annotated; JUnit sees only chain, which wraps both.
     */
    private val rule = createAndroidComposeRule<ComponentActivity>()

    private val standIn = StandInRule()

    @get:Rule
    val chain = bareActivity(standIn, rule)

    /**
     * Builds an AndroidAppState for ctx with fresh conversation and contacts view models, the
     * SYSTEM theme and a no-op final lambda.
     */
    private fun appState(ctx: UserContext) =
        AndroidAppState(ctx, ConversationViewModel(ctx), ContactsViewModel(ctx), ThemeMode.SYSTEM, {})

    /**
     * Polls cond through the compose rule for up to 5000 ms and throws if it never becomes true.
     */
    private fun waitFor(cond: () -> Boolean) = rule.waitUntil(5000) { cond() }

    @Test
    fun requestAcceptRemarkBlockUnblockAndDelete() {
        val a = standIn.user("alice")
        val b = standIn.user("bob")
        val app = appState(a)
        val vmA = app.contactsVm
        val vmB = ContactsViewModel(b)
        runBlocking {
            vmA.searchUserQuery = "bob"
            vmA.onSearchUser()
            // The search must have set searchedUser for the non-null assertion to hold. addFriend
            // sends alice's request to that user.
            vmA.addFriend(vmA.contactsState.value.searchedUser!!)

            // Loading friends also fetches bob's pending requests, which should be exactly the one
            // from alice.
            vmB.loadFriends()
            val apply = vmB.contactsState.value.applies.single()
            assertEquals(a.uid, apply.fromUid)
            // Accepting the request moves alice into bob's friends and empties his request list
            // without another load.
            vmB.acceptApply(apply.applyId)
            assertEquals(listOf(a.uid), vmB.contactsState.value.friends.map { it.uid })
            assertTrue(vmB.contactsState.value.applies.isEmpty())

            // alice reloads to see the friendship that bob's accept created on the server.
            vmA.loadFriends()
            assertEquals(listOf(b.uid), vmA.contactsState.value.friends.map { it.uid })
            vmA.updateRemark(b.uid, "Bobby")
            // A remark replaces the friend's displayName in alice's state.
            assertEquals("Bobby", vmA.contactsState.value.friends.single().displayName)
        }

        rule.setContent {
            // Every profile action suspends, so the callbacks launch on this composition-scoped
            // coroutine scope, not runBlocking on the UI thread.
            val scope = rememberCoroutineScope()
            CompositionLocalProvider(LocalAppState provides app, LocalUserContext provides a) {
                UserProfileScreen(
                    uid = b.uid, userRepo = app.userRepo, contactRepo = app.contactRepo, myUid = a.uid,
                    onBack = {}, onOpenChat = { _, _, _ -> }, onAddFriend = {},
                    onSetRemark = { scope.launch { app.setRemark(vmA, it) } },
                    onUpdateRemark = { uid, remark -> scope.launch { vmA.updateRemark(uid, remark) } },
                    onBlockUser = { scope.launch { app.blockUser(it) } },
                    onUnblockUser = { scope.launch { app.unblockUser(it) } },
                )
            }
        }
        // The Block button appears only once the profile has loaded; the remark set above must be
        // shown there too.
        waitFor { rule.onAllNodes(hasText("Block")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Bobby").assertExists()

        rule.onNodeWithText("Block").performScrollTo().performClick()
        // Blocking moves bob from alice's friends to her blacklist; both conditions are polled
        // because the click only launches the work.
        waitFor { vmA.contactsState.value.let { s -> s.blacklist.any { it.uid == b.uid } && s.friends.none { it.uid == b.uid } } }

        rule.onNodeWithText("Unblock").performScrollTo().performClick()
        // Unblocking restores bob as a friend and leaves the blacklist empty.
        waitFor { vmA.contactsState.value.let { s -> s.friends.any { it.uid == b.uid } && s.blacklist.isEmpty() } }

        rule.onNodeWithText("Delete Friend").performScrollTo().performClick()
        rule.onNodeWithText("Are you sure you want to delete this friend?").assertExists()
        // Delete Friend opens a confirmation, and only this second click performs the deletion.
        rule.onNodeWithText("Delete").performClick()
        waitFor { vmA.contactsState.value.friends.isEmpty() }
        // bob reloads to show the deletion also removed alice from his side.
        runBlocking { vmB.loadFriends() }
        assertTrue(vmB.contactsState.value.friends.isEmpty())
    }

    @Test
    fun searchShowsNoUserForAnUnknownAccountAndOpensTheChatWithAFriend() {
        val a = standIn.user("carol")
        val b = standIn.user("dan")
        // The friendship is written in both directions straight into the server store, so no
        // request flow is needed.
        standIn.server.store.friendsOf(a.uid)[b.uid] = Friendship()
        standIn.server.store.friendsOf(b.uid)[a.uid] = Friendship()
        val app = appState(a)
        // Friends are loaded before composing, so the view model already knows dan as a friend
        // when his search result renders.
        runBlocking { app.contactsVm.loadFriends() }
        rule.setContent {
            val scope = rememberCoroutineScope()
            CompositionLocalProvider(LocalAppState provides app, LocalUserContext provides a) {
                SearchUsersScreen(app.contactsVm, onUserProfileClick = {}, onBack = {},
                    onOpenChat = { scope.launch { app.contactsVm.onOpenChat(it) } })
            }
        }
        rule.onNodeWithText("Account or UID").performTextInput("nobody")
        rule.onNodeWithContentDescription("Search").performClick()
        // An unknown account renders "No user found" and leaves searchedUser null, not holding a
        // previous result.
        waitFor { rule.onAllNodes(hasText("No user found")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(null, app.contactsVm.contactsState.value.searchedUser)

        // The field is found by its current content "nobody", because it now displays the typed
        // text.
        rule.onNodeWithText("nobody").performTextClearance()
        rule.onNodeWithText("Account or UID").performTextInput("dan")
        rule.onNodeWithContentDescription("Search").performClick()
        waitFor { rule.onAllNodes(hasText("Message")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Message").performClick()
        // onOpenChat navigates asynchronously. The resulting Chat destination must be PERSONAL
        // with dan as the other user.
        waitFor { app.navDestination is NavDestination.Chat }
        val chat = app.navDestination as NavDestination.Chat
        assertEquals(ChatType.PERSONAL, chat.chatType)
        assertEquals(b.uid, chat.otherUid)
    }
}

/*
 * Searches message text through SearchViewModel, both across every chat on SearchMessagesScreen
 * and within one chat page by page. start gives each test the same data: ann and bob's personal
 * chat, which must share one id and be named after the peer on bob's side; the group "Fruit" with
 * both of them; and bob's group "Other" with cy only. The checks show that matching ignores case,
 * leaves out chats the searcher is not in, and lists a chat's hits newest first.
 */
package com.calvalix.tk.groups

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.calvalix.tk.StandInRule
import com.calvalix.tk.bareActivity
import com.calvalix.tk.client.UserContext
import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.protocol.payload.TextBody
import com.calvalix.tk.repository.ChannelRepository
import com.calvalix.tk.ui.screen.SearchMessagesScreen
import com.calvalix.tk.viewmodel.ChatViewModel
import com.calvalix.tk.viewmodel.SearchViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SearchTest {
    val compose = createAndroidComposeRule<ComponentActivity>()

    /** The manifest names no ComponentActivity: it is registered before the compose rule starts one. */
    private val standIn = StandInRule()

    @get:Rule val chain: RuleChain = bareActivity(standIn, compose)
    private lateinit var a: UserContext
    private lateinit var personal: String
    private lateinit var group: String

    /** ann and bob: "apple" once in their personal chat, twice in the group "Fruit", once where ann is not a member. */
    @Before
    fun start(): Unit = runBlocking {
        val (ann, bob, cy) = listOf("ann", "bob", "cy").map { standIn.user(it, connect = true) }
        a = ann
        personal = ChannelRepository(a).ensurePersonalChannel(bob.uid).chatId
        val fromBob = ChannelRepository(bob).ensurePersonalChannel(a.uid)
        assertEquals(personal to "ann", fromBob.chatId to fromBob.name)
        group = ChannelRepository(a).createGroup("Fruit", listOf(bob.uid)).chatId
        val other = ChannelRepository(bob).createGroup("Other", listOf(cy.uid)).chatId
        a.sendMessage(group, ChatType.GROUP, TextBody("apple juice", emptyList()))
        // This chat's only message ends up as seq 1 even though a group message was sent first, so
        // sequence numbers count per chat.
        a.sendMessage(personal, ChatType.PERSONAL, TextBody("an Apple pie", emptyList()))
        bob.sendMessage(other, ChatType.GROUP, TextBody("apple secret", emptyList()))
        a.sendMessage(group, ChatType.GROUP, TextBody("banana", emptyList()))
        a.sendMessage(group, ChatType.GROUP, TextBody("green apple", emptyList()))
        // runBlocking yields its last expression, so this Unit keeps the block's result matching
        // start's declared Unit type.
        Unit
    }

    @Test
    fun aHitAcrossChatsOpensItsChatAtThatMessage() {
        var jump: List<Any>? = null
        compose.setContent {
            // The jump callback's arguments are kept for the comparison below.
            SearchMessagesScreen(SearchViewModel(a), null, null, {}) { chatId, type, name, seq -> jump = listOf(chatId, type, name, seq) }
        }
        compose.onNode(hasSetTextAction()).performTextInput("apple")
        compose.onNodeWithContentDescription("Search").performClick()
        compose.waitUntil(5000) { compose.onAllNodes(hasText("an Apple pie")).fetchSemanticsNodes().isNotEmpty() }
        // Each of the two Fruit hits carries the chat's name.
        assertEquals(2, compose.onAllNodes(hasText("Fruit")).fetchSemanticsNodes().size)
        // ann sent every hit she can see, so "bob" shows only as the personal chat's name.
        assertEquals(1, compose.onAllNodes(hasText("bob") and hasText("an Apple pie")).fetchSemanticsNodes().size)
        // ann is not in "Other", so bob's hit there never shows.
        assertTrue(compose.onAllNodes(hasText("apple secret")).fetchSemanticsNodes().isEmpty())

        compose.onNodeWithText("an Apple pie").performClick()
        // A hit passes its chat id, the chat type's code, the chat's name as ann sees it, and its
        // seq.
        assertEquals(listOf(personal, ChatType.PERSONAL.code, "bob", 1L), jump)
        // Opening the chat with scrollToSeq keeps that target in state and loads messages that
        // include seq 1.
        val chat = ChatViewModel(a, personal, ChatType.PERSONAL, scrollToSeq = 1L)
        runBlocking { chat.loadMessages() }
        assertEquals(1L, chat.state.value.scrollToSeq)
        assertTrue(chat.state.value.messages.any { it.serverSeq == 1L })
    }

    @Test
    fun inOneChatPageByPage() = runBlocking {
        // With one result per page, search gives green apple, the first loadMore adds apple juice,
        // and the second finds nothing more, which leaves hasMore false.
        val vm = SearchViewModel(a, pageSize = 1)
        vm.updateQuery("apple")
        vm.search(group)
        assertTrue(vm.state.value.hasMore)
        vm.loadMore(group)
        vm.loadMore(group)
        val texts = vm.state.value.results.map { it.text }
        assertEquals(listOf("green apple", "apple juice"), texts)
        assertEquals(false, vm.state.value.hasMore)
    }
}

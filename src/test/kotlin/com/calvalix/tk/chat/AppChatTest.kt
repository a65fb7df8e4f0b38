/*
 * Runs the real MainActivity against a StubServer. bob's session is stored before launch, and
 * alice is a second, TCP-connected session made in the rule's prepare block. Prepare also writes a
 * personal channel with both of them as members straight into the server's store and has alice
 * send the first message. The app therefore opens on a conversation list that already holds that
 * message. Messages that reach alice are collected in atAlice, so the test can confirm what the
 * app sent.
 */
package com.calvalix.tk.chat

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.calvalix.tk.MainActivity
import com.calvalix.tk.StandInRule
import com.calvalix.tk.client.ApiClient
import com.calvalix.tk.client.UserContext
import com.calvalix.tk.dto.UserDto
import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.protocol.payload.Message
import com.calvalix.tk.protocol.payload.TextBody
import com.calvalix.tk.storage.TokenStorage
import com.calvalix.tk.stubs.Channel
import com.calvalix.tk.stubs.Member
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.CopyOnWriteArrayList

/** The conversation list and the chat inside the app: bob's stored session opens on the list, alice is a second session. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppChatTest {
    private lateinit var alice: UserContext
    private lateinit var chatId: String
    /**
     * A thread-safe list, because the listener may add to it while the test thread polls it.
     */
    private val atAlice = CopyOnWriteArrayList<Message>()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(StandInRule {
        val bob = runBlocking { client().register("bob", "secret1", "c0de") }
        TokenStorage().saveSession(bob.accessToken, bob.uid, ApiClient.json.encodeToString(UserDto.serializer(), bob.user))
        alice = user("alice", connect = true)
        alice.addMessageListener { atAlice += it }
        // Making the id and inserting the channel both happen under the store's lock, so other
        // holders of that lock never see the id without its channel.
        chatId = synchronized(server.store) {
            server.store.newId("c").also { id ->
                server.store.channels[id] = Channel(id, ChatType.PERSONAL, "").apply {
                    members[alice.uid] = Member(alice.uid, 0)
                    members[bob.uid] = Member(bob.uid, 0)
                }
            }
        }
        runBlocking { alice.sendMessage(chatId, ChatType.PERSONAL, TextBody("hi bob", emptyList())) }
    }).around(compose)

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun listOpensTheChatWhichSendsReceivesShowsTheProfileAndKeepsTheDraft() {
        waitFor("hi bob")
        compose.onNode(hasClickAction() and hasText("alice")).performClick()
        // Waiting until the node with the 加载更多 text is gone means history loading has finished
        // before the message is looked up.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("加载更多")).fetchSemanticsNodes().isEmpty() }
        waitFor("hi bob")
        // The first message's time label stands above it.
        val time = compose.onAllNodes(SemanticsMatcher("a time label") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.matches(Regex("\\d{1,2}:\\d{2}")) }
        }).onFirst().getBoundsInRoot()
        assertTrue(time.bottom <= compose.onNodeWithText("hi bob").getBoundsInRoot().top)
        // Copying a message doesn't start a reply to it.
        compose.onNodeWithText("hi bob").performTouchInput { longClick() }
        compose.onNodeWithText("复制").performClick()
        // After the copy action, the clipboard's first item must be exactly the message text.
        assertEquals("hi bob", RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertTrue(compose.onAllNodes(hasText("回复: hi bob")).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithTag("input").performTextInput("hi alice")
        compose.onNodeWithContentDescription("发送").performClick()
        // Delivery is confirmed through the messages alice's listener collected, not through the
        // screen.
        compose.waitUntil(15_000) { atAlice.any { (it.body as? TextBody)?.text == "hi alice" } }
        // A message sent while the chat is open must appear live, without a reload.
        runBlocking { alice.sendMessage(chatId, ChatType.PERSONAL, TextBody("live one", emptyList())) }
        waitFor("live one")
        // The profile's Back returns to the chat it was opened from, whose Back then leaves for the list.
        compose.onNodeWithContentDescription("详情").performClick()
        waitFor("Profile")
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("live one")
        // Text left in the input becomes a draft. After leaving the chat, the list must show it
        // with the draft prefix.
        compose.onNodeWithTag("input").performTextInput("a draft")
        compose.onNodeWithContentDescription("返回").performClick()
        waitFor("[草稿] a draft")
    }
}

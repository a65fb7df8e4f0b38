/*
 * Tests the chat and conversation-list view models against a StubServer with several real
 * sessions. ChatScreen, ConversationListScreen or ForwardScreen is shown in a bare
 * ComponentActivity only where the UI is checked. chat writes a personal channel straight into the
 * server store, chatVm wires a ChatViewModel to a session's listeners, and waitFor polls a
 * condition on the test thread. Most tests call suspend view-model methods in order inside
 * runBlocking and assert on the state afterwards. Delivery to the peer arrives over the connection
 * rather than from the call, so it is awaited by polling.
 */
package com.calvalix.tk.chat

import android.graphics.Bitmap
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.calvalix.tk.StandInRule
import com.calvalix.tk.bareActivity
import com.calvalix.tk.audio.VoicePlayer
import com.calvalix.tk.client.UserContext
import com.calvalix.tk.database.SendStatus
import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.protocol.payload.FileBody
import com.calvalix.tk.protocol.payload.ImageBody
import com.calvalix.tk.protocol.payload.Message
import com.calvalix.tk.protocol.payload.ReplyBody
import com.calvalix.tk.protocol.payload.RevokeBody
import com.calvalix.tk.protocol.payload.TextBody
import com.calvalix.tk.protocol.payload.VoiceBody
import com.calvalix.tk.repository.FileRepository
import com.calvalix.tk.client.LocalUserContext
import com.calvalix.tk.stubs.Channel
import com.calvalix.tk.stubs.Friendship
import com.calvalix.tk.stubs.Member
import com.calvalix.tk.ui.component.buildAvatarUrl
import com.calvalix.tk.ui.screen.ChatScreen
import com.calvalix.tk.ui.screen.ConversationListScreen
import com.calvalix.tk.ui.screen.ForwardScreen
import com.calvalix.tk.viewmodel.ContactsViewModel
import com.calvalix.tk.viewmodel.ChatViewModel
import com.calvalix.tk.viewmodel.ConversationViewModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Every test registers its own users on a fresh server, so no test sees data from another.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatFlowTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    private val standIn = StandInRule()

    /** The screens are shown in a bare activity, made known to the package manager first. */
    @get:Rule
    val chain: RuleChain = bareActivity(standIn, compose)

    /**
     * Makes a personal channel whose members are the given users, each created with 0, while
     * holding the store's lock, and returns its id. No API request is involved.
     */
    private fun chat(vararg users: UserContext): String = synchronized(standIn.server.store) {
        val id = standIn.server.store.newId("c")
        standIn.server.store.channels[id] = Channel(id, ChatType.PERSONAL, "").apply { users.forEach { members[it.uid] = Member(it.uid, 0) } }
        id
    }

    /** A chat view model wired to the session's listeners, as MainAppContent wires it. */
    private fun chatVm(ctx: UserContext, chatId: String, readSeq: Long = 0): ChatViewModel {
        val vm = ChatViewModel(ctx, chatId, ChatType.PERSONAL, readSeq)
        // Without these listeners the view model sees only what its own calls return. Messages,
        // edits, read receipts and typing from the peer would never reach its state.
        ctx.addMessageListener { vm.onNewMessage(it) }
        ctx.addEditListener { c, id, text, at -> vm.onEditReceived(c, id, text, at) }
        ctx.addReadListener { c, seq -> vm.onReadReceived(c, seq) }
        ctx.addTypingListener { c, uid, _ -> vm.onTypingReceived(c, uid) }
        return vm
    }

    /**
     * Polls every 50 ms and fails with the label after 10 seconds. It blocks the calling thread,
     * so inside runBlocking no other coroutine of that scope runs while it waits.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            Thread.sleep(50)
        }
    }

    /**
     * Matches a loaded message by its plain or reply text, so an edited message is found by its
     * new text.
     */
    private fun ChatViewModel.find(text: String) = state.value.messages.find {
        (it.body as? TextBody)?.text == text || (it.body as? ReplyBody)?.text == text
    }

    @Composable
    private fun Chat(vm: ChatViewModel, ctx: UserContext, chatId: String, player: VoicePlayer = VoicePlayer(), onSave: (String, Long) -> Unit = { _, _ -> }) {
        val state by vm.state.collectAsState()
        ChatScreen(
            chatId = chatId, chatName = "peer", myUid = ctx.uid, chatType = ChatType.PERSONAL, uiState = state,
            onSendMessage = {}, onLoadAround = {}, onLoadMore = {}, onBack = {}, onSave = onSave,
            onSendVoice = { _, _, _ -> }, onSendFile = { _, _ -> }, onSendImage = { _, _ -> },
            onSendReply = { _, _, _, _, _ -> }, onCancelReply = {}, onReply = {}, onForward = {},
            onOpenGroupDetail = {}, onUserProfileClick = {}, onRecall = {}, imageBaseUrl = ctx.apiClient.baseUrl,
            draft = "", onDraftChange = {}, onSendTyping = {}, onStartEdit = {}, onSaveEdit = {}, onCancelEdit = {},
            onStartRecording = {}, onStopAndSendRecording = {}, onCancelRecording = {}, onClearScrollTarget = {},
            onDeleteMessage = {}, onDismissError = {}, voicePlayer = player,
        )
    }

    @Test
    fun textReachesPeerListShowsUnreadAndOpeningTheChatReadsIt() {
        val a = standIn.user("alice", connect = true)
        val b = standIn.user("bob", connect = true)
        val chatId = chat(a, b)
        val live = CopyOnWriteArrayList<Message>()
        b.addMessageListener { live += it }
        val vmA = chatVm(a, chatId)
        val listB = ConversationViewModel(b)
        runBlocking {
            // A loads before sending, so the sent message lands in its list. B's live delivery is
            // awaited before B's list loads, so the unread count includes hello.
            vmA.loadMessages()
            vmA.sendText("hello")
            waitFor("live message") { live.any { (it.body as? TextBody)?.text == "hello" } }
            listB.loadConversations()
        }
        val sent = vmA.find("hello")!!
        assertEquals(SendStatus.SENT, sent.sendStatus)
        // A has no read receipt yet, so readSeq stays 0 until B opens the chat.
        assertEquals(0L, vmA.state.value.readSeq)
        val conv = listB.state.value.conversations.single()
        assertEquals(1, conv.unreadCount)

        // B's chat starts from the read position the list holds for this chat.
        val vmB = chatVm(b, chatId, conv.readSeq)
        // The list's navigation callback sets opened, which swaps the content to the chat within
        // the same composition.
        var opened by mutableStateOf(false)
        compose.setContent {
            val scope = rememberCoroutineScope()
            if (!opened) {
                val state by listB.state.collectAsState()
                ConversationListScreen(
                    state = state, isConnected = true, onNavigateToChat = { _, _, _ -> opened = true },
                    onDeleteConversation = {}, onTogglePin = { _, _ -> }, onToggleMute = { _, _ -> }, onSearchClick = {},
                )
            } else {
                // onSave marks the chat read in B's chat view model, which reaches A as a read
                // receipt below, and in the list's state.
                Chat(vmB, b, chatId) { id, seq -> scope.launch { vmB.markRead(id, seq); listB.markRead(chatId, seq) } }
            }
        }
        compose.onNodeWithText("hello").assertExists()
        // This 1 is the unread count shown on the list entry.
        compose.onNodeWithText("1").assertExists()
        compose.onNodeWithText("alice").performClick()
        runBlocking { vmB.loadMessages() }
        // Opening the chat must bring the list's unread count to 0 through onSave.
        compose.waitUntil(10_000) { listB.state.value.conversations.single().unreadCount == 0 }
        compose.onNodeWithText("hello").assertExists()
        // A's readSeq reaches the message's serverSeq through the read listener that chatVm wired.
        waitFor("read tick") { vmA.state.value.readSeq >= sent.serverSeq }
        // After reloading from the server the count is still 0, so the read position was stored on
        // the server and not only set locally.
        runBlocking { listB.loadConversations() }
        assertEquals(0, listB.state.value.conversations.single().unreadCount)
    }

    @Test
    fun loadMoreJumpAndDeleteWorkOnHistory() = runBlocking {
        val a = standIn.user("alice", connect = true)
        val b = standIn.user("bob", connect = true)
        val chatId = chat(a, b)
        val vmA = ChatViewModel(a, chatId, ChatType.PERSONAL)
        // A sends m0 to m24. B's first load holds the newest 20, m5 to m24, with hasMore set, and
        // one loadMore brings the remaining 5.
        repeat(25) { vmA.sendText("m$it") }
        val vmB = ChatViewModel(b, chatId, ChatType.PERSONAL)
        vmB.loadMessages()
        assertEquals((5..24).map { "m$it" }, vmB.state.value.messages.map { (it.body as TextBody).text })
        assertTrue(vmB.state.value.hasMore)
        vmB.loadMore()
        assertEquals(25, vmB.state.value.messages.size)
        assertEquals("m0", (vmB.state.value.messages.first().body as TextBody).text)
        assertFalse(vmB.state.value.hasMore)

        // Opened at an old message (a search result): history is paged down to it.
        val jump = ChatViewModel(b, chatId, ChatType.PERSONAL, scrollToSeq = 3)
        jump.loadMessages()
        assertEquals(3L, jump.state.value.scrollToSeq)
        assertTrue(jump.state.value.messages.any { it.serverSeq == 3L })

        // A deleted message stays hidden when the chat is opened again.
        jump.deleteMessage(jump.find("m24")!!.messageId)
        val reopened = ChatViewModel(b, chatId, ChatType.PERSONAL)
        reopened.loadMessages()
        // m24 was the newest message, so once it is deleted the reopened chat ends at m23.
        assertEquals("m23", (reopened.state.value.messages.last().body as TextBody).text)
    }

    @Test
    fun typingReplyEditAndRecallReachThePeer() = runBlocking {
        val a = standIn.user("alice", connect = true)
        val b = standIn.user("bob", connect = true)
        val chatId = chat(a, b)
        val vmA = chatVm(a, chatId)
        val vmB = chatVm(b, chatId)
        vmA.loadMessages()
        vmB.loadMessages()
        // Typing goes straight through A's session. B's view model gets it through the typing
        // listener.
        a.sendTyping(chatId, ChatType.PERSONAL)
        waitFor("typing at B") { vmB.state.value.typingUid == a.uid }
        vmA.sendText("first")
        waitFor("first at B") { vmB.find("first") != null }
        // A message from the user who was typing clears B's typing indicator.
        assertEquals(null, vmB.state.value.typingUid)
        val first = vmB.find("first")!!

        // replyingTo supplies the id, sender and packet type code that sendReply needs, and
        // sending the reply clears it.
        vmB.setReplyingTo(first.message)
        val r = vmB.state.value.replyingTo!!
        vmB.sendReply("answer", r.messageId, r.senderUid, "alice", r.packetType.code)
        assertEquals(null, vmB.state.value.replyingTo)
        waitFor("reply at A") { vmA.find("answer") != null }
        // The reply that A receives points at the original message's id.
        assertEquals(first.messageId, (vmA.find("answer")!!.body as ReplyBody).replyToMsgId)

        vmA.setEditingMessage(vmA.find("first")!!.message)
        // A sees the new text from its own update and B sees it through the edit listener, so both
        // must be awaited.
        vmA.editMessage("first, fixed")
        waitFor("edit at A") { vmA.find("first, fixed") != null }
        waitFor("edit at B") { vmB.find("first, fixed") != null }
        // Both chats are shown one above the other at half height each. Each marks the edited
        // message once, which makes two edited labels in all.
        compose.setContent { Column { Box(Modifier.weight(1f)) { Chat(vmA, a, chatId) }; Box(Modifier.weight(1f)) { Chat(vmB, b, chatId) } } }
        assertEquals(2, compose.onAllNodesWithText("edited").fetchSemanticsNodes().size)

        vmA.recallMessage(vmA.find("first, fixed")!!.message)
        waitFor("recall at B") { vmB.state.value.messages.any { it.messageId == first.messageId && it.body is RevokeBody } }
        assertTrue(vmA.state.value.messages.any { it.messageId == first.messageId && it.body is RevokeBody })
        // B still holds two messages, the revoked first and the answer, so a recall replaces the
        // message body rather than removing the message.
        assertEquals(2, vmB.state.value.messages.size)
    }

    @Test
    fun sendWhileDisconnectedFailsAndRetryDeliversIt() = runBlocking {
        val a = standIn.user("alice", connect = false)
        val b = standIn.user("bob", connect = true)
        val chatId = chat(a, b)
        val vmA = ChatViewModel(a, chatId, ChatType.PERSONAL)
        // With A not connected, sendText leaves the message FAILED in the list and sets error
        // instead of throwing.
        vmA.sendText("later")
        val failed = vmA.find("later")!!
        assertEquals(SendStatus.FAILED, failed.sendStatus)
        assertNotNull(vmA.state.value.error)

        a.connectTcp()
        // The retry is keyed by clientMsgNo and updates the same entry in place, so the list still
        // holds one message, now SENT.
        vmA.retrySend(failed.clientMsgNo)
        val sent = vmA.find("later")!!
        assertEquals(SendStatus.SENT, sent.sendStatus)
        assertEquals(1, vmA.state.value.messages.size)
        val vmB = ChatViewModel(b, chatId, ChatType.PERSONAL)
        vmB.loadMessages()
        // The message B loads from the server carries the same id that A's retried entry got.
        assertEquals(sent.messageId, vmB.find("later")!!.messageId)
    }

    @Test
    fun imageFileAndVoiceUploadsReachThePeerByteForByte() = runBlocking {
        val a = standIn.user("alice", connect = true)
        val b = standIn.user("bob", connect = true)
        val chatId = chat(a, b)
        // A 3 by 2 PNG made at runtime and 1200 bytes of text (12 characters repeated 100 times)
        // give known bytes to compare after download.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val doc = "report body ".repeat(100).toByteArray()
        val vmA = ChatViewModel(a, chatId, ChatType.PERSONAL)
        vmA.sendImage(png, "pixel.png")
        vmA.sendFile(doc, "report v1.txt")
        // The voice clip reuses the first 40 bytes of the text as its data.
        vmA.sendVoice(doc.copyOf(40), 2, false)
        assertEquals(null, vmA.state.value.error)

        val vmB = ChatViewModel(b, chatId, ChatType.PERSONAL)
        vmB.loadMessages()
        val image = vmB.state.value.messages.map { it.body }.filterIsInstance<ImageBody>().single()
        // The image URL in B's loaded message must download to exactly the PNG bytes.
        assertArrayEquals(png, FileRepository(b).download(image.url))
        val file = vmB.state.value.messages.single { it.body is FileBody }
        assertEquals("report v1.txt", (file.body as FileBody).fileName)
        // downloadFile writes the file and records its path in downloadedFiles under the message
        // id.
        val saved = vmB.downloadFile(file.message)!!
        assertArrayEquals(doc, saved.readBytes())
        assertEquals(saved.path, vmB.state.value.downloadedFiles[file.messageId])

        // Tapping the voice bubble plays it; at the clip's end the bubble is back to Play.
        val voice = vmB.state.value.messages.map { it.body }.filterIsInstance<VoiceBody>().single()
        // The player gets the URL built from the base URL and the message's url, so fake media
        // info is registered for that same URL: 500 ms long and prepared with no delay.
        val url = buildAvatarUrl(b.apiClient.baseUrl, voice.url)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(500, 0))
        val player = VoicePlayer()
        compose.setContent { Chat(vmB, b, chatId, player) }
        compose.onNodeWithContentDescription("语音").performClick()
        assertEquals(url, player.playingUrl.value)
        // Idling the main looper for one second runs past the end of the 500 ms clip, so
        // playingUrl must be null again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(null, player.playingUrl.value)
    }

    @Test
    fun pinMuteDeleteAndDraftOrderTheList() = runBlocking {
        val a = standIn.user("alice", connect = true)
        val b = standIn.user("bob", connect = true)
        val (c1, c2, c3) = List(3) { chat(a, b) }
        for (c in listOf(c1, c2, c3)) {
            ChatViewModel(a, c, ChatType.PERSONAL).sendText("in $c")
            // The 5 ms sleep keeps the three send times apart, so the list orders the chats newest
            // first: c3, c2, c1.
            Thread.sleep(5)
        }
        val list = ConversationViewModel(b)
        fun order() = list.state.value.conversations.map { it.chatId }
        list.loadConversations()
        assertEquals(listOf(c3, c2, c1), order())
        // Pinning c1 moves it to the top, and the rest keep their time order.
        list.togglePin(c1, true)
        assertEquals(listOf(c1, c3, c2), order())
        // A draft lifts c2 above the unpinned c3 but not above the pinned c1.
        list.updateDraft(c2, ChatType.PERSONAL, "unsent")
        assertEquals(listOf(c1, c2, c3), order())
        // Muting c3 leaves the order unchanged, as the fresh list below shows.
        list.toggleMute(c3, true)

        // The settings are kept by the server: a fresh list shows them the same way.
        val again = ConversationViewModel(b)
        again.loadConversations()
        assertEquals(listOf(c1, c2, c3), again.state.value.conversations.map { it.chatId })
        val byId = again.state.value.conversations.associateBy { it.chatId }
        assertTrue(byId.getValue(c1).isPinned)
        assertEquals("unsent", byId.getValue(c2).draft)
        assertTrue(byId.getValue(c3).isMuted)

        // A deleted conversation stays out of reloads until a new message in c3 brings it back,
        // last of the three.
        list.deleteConversation(c3)
        assertEquals(listOf(c1, c2), order())
        list.loadConversations()
        assertEquals(listOf(c1, c2), order())
        ChatViewModel(a, c3, ChatType.PERSONAL).sendText("back")
        list.loadConversations()
        assertEquals(listOf(c1, c2, c3), order())
        // Clearing the draft drops c2 back below c3, whose message is newer.
        list.clearDraft(c2)
        assertEquals(listOf(c1, c3, c2), order())
    }

    @Test
    fun forwardTargetsAreListedChatsAndFriends() {
        val a = standIn.user("alice", connect = true)
        val b = standIn.user("bob", connect = true)
        val carol = standIn.user("carol", connect = true)
        val withBob = chat(a, b)
        val list = ConversationViewModel(a)
        runBlocking {
            ChatViewModel(a, withBob, ChatType.PERSONAL).sendText("hi")
            list.loadConversations()
        }
        // carol becomes alice's friend through a Friendship written straight into the store, with
        // no chat between them.
        synchronized(standIn.server.store) { standIn.server.store.friendsOf(a.uid)[carol.uid] = Friendship() }
        val picked = CopyOnWriteArrayList<Pair<String, Int>>()
        val contacts = ContactsViewModel(a)
        compose.setContent {
            // The session a is provided as LocalUserContext to the composition the screen runs in.
            CompositionLocalProvider(LocalUserContext provides a) {
                ForwardScreen(list, contacts, { id, type -> picked += id to type }, {})
            }
        }
        compose.onNodeWithText("bob").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("carol").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("carol").performClick()
        // picked records a chat id and type code for each pick. The second pick is awaited because
        // a channel for carol has to be made first.
        compose.waitUntil(10_000) { picked.size == 2 }
        // The existing chat with bob is picked with the personal type's code.
        assertEquals(withBob to ChatType.PERSONAL.code, picked[0])
        // A friend without a chat yet gets a personal channel on the way.
        assertEquals(setOf(a.uid, carol.uid), standIn.server.store.channels.getValue(picked[1].first).members.keys)
    }
}

/*
 * Drives group chats end to end as several users: ChannelRepository calls for creating, editing,
 * muting, kicking, invite links, leaving and dissolving, then the Compose screens for group
 * details, members, links, creation and invites. Expected refusals go through refused, which
 * matches the exact ApiException message. Screen tests change what setContent shows by writing
 * mutableStateOf variables that it reads, then poll the semantics tree with waitUntil for up to
 * 5000 ms. Cases that no route can set up, such as an admin role or a friendship, are written into
 * standIn.server.store while holding its lock.
 */
package com.calvalix.tk.groups

import androidx.activity.ComponentActivity
import androidx.compose.runtime.key
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import com.calvalix.tk.StandInRule
import com.calvalix.tk.bareActivity
import com.calvalix.tk.client.ApiException
import com.calvalix.tk.client.UserContext
import com.calvalix.tk.dto.ConversationDto
import com.calvalix.tk.dto.CreateInviteLinkRequest
import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.protocol.payload.TextBody
import com.calvalix.tk.repository.ChannelRepository
import com.calvalix.tk.stubs.Friendship
import com.calvalix.tk.ui.screen.CreateGroupScreen
import com.calvalix.tk.ui.screen.InviteMembersScreen
import com.calvalix.tk.viewmodel.ContactsViewModel
import com.calvalix.tk.ui.screen.GroupDetailScreen
import com.calvalix.tk.ui.screen.GroupMembersScreen
import com.calvalix.tk.ui.screen.InviteLinksScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GroupsTest {
    val compose = createAndroidComposeRule<ComponentActivity>()

    /** The manifest names no ComponentActivity: it is registered before the compose rule starts one. */
    private val standIn = StandInRule()

    @get:Rule val chain: RuleChain = bareActivity(standIn, compose)
    /**
     * A call that returns normally reaches fail, whose AssertionError is not an ApiException and
     * so escapes the catch; an exception of any other type also passes straight through.
     */
    private suspend fun refused(expected: String, call: suspend () -> Unit) {
        try {
            call()
            fail("not refused: $expected")
        } catch (e: ApiException) {
            assertEquals(expected, e.message)
        }
    }

    private suspend fun UserContext.chats() = apiClient.get<List<ConversationDto>>("/api/conversations").map { it.chatName }

    @Test
    fun aGroupLivesFromCreationToDissolution() = runBlocking {
        // List destructuring stops at component5, so five users is the most that one declaration
        // like this can take.
        val (a, b, c, d, e) = listOf("ann", "ben", "cat", "dan", "eve").map { standIn.user(it) }
        val (ra, rb, rc, rd, re) = listOf(a, b, c, d, e).map { ChannelRepository(it) }
        val chatId = ra.createGroup("Team", listOf(b.uid, c.uid)).chatId
        listOf(a, b, c).forEach { assertEquals(listOf("Team"), it.chats()) }

        // Each update sets one field, and the route skips null fields, so the name set first
        // survives the notice update that b then reads.
        ra.updateChannel(chatId, name = "Core")
        ra.updateChannel(chatId, notice = "Standup at 9")
        val seenByB = rb.getChannel(chatId)!!
        assertEquals("Core" to "Standup at 9", seenByB.name to seenByB.notice)
        // b has role 0, below the admin check's minimum of 1.
        refused("只有群主或管理员可以操作") { rb.updateChannel(chatId, name = "Mine") }

        ra.setMutedAll(chatId, true)
        a.connectTcp(); b.connectTcp()
        refused("全员禁言中") { b.sendMessage(chatId, ChatType.GROUP, TextBody("hi", emptyList())) }
        a.sendMessage(chatId, ChatType.GROUP, TextBody("owner may", emptyList()))

        ra.kickMember(chatId, c.uid)
        refused("你不是该群成员") { rc.getChannel(chatId) }

        // With maxUses 1, d's join moves the use count from 0 to 1, which meets the limit, so e is
        // refused; c was kicked, which leaves a, b and d.
        val token = ra.createInviteLink(chatId, CreateInviteLinkRequest("once", 1, 3600)).token
        assertEquals(listOf(1), ra.getInviteLinks(chatId).map { it.maxUses })
        val joined = rd.useInviteLink(token)
        assertEquals(Triple(true, chatId, "Core"), Triple(joined.joined, joined.chatId, joined.chatName))
        refused("邀请链接已达使用上限") { re.useInviteLink(token) }
        assertEquals(setOf(a.uid, b.uid, d.uid), ra.getMembers(chatId).map { it.uid }.toSet())

        // Role 2 may not leave, but b, with role 0, may.
        refused("群主不能退出群聊，请解散群聊") { ra.leaveGroup(chatId) }
        rb.leaveGroup(chatId)
        assertEquals(emptyList<String>(), b.chats())

        // Only role 2 may dissolve; the channel and its links are removed, so no one lists the
        // chat, the kicked c included, and its id no longer resolves.
        refused("只有群主可以解散群聊") { rd.dissolveGroup(chatId) }
        ra.dissolveGroup(chatId)
        listOf(a, b, c, d).forEach { assertEquals(emptyList<String>(), it.chats()) }
        refused("会话不存在") { ra.getChannel(chatId) }
    }

    @Test
    fun anAdminMayMuteOrKickOnlyThoseBelow() = runBlocking {
        val (a, b, c) = listOf("amy", "bob", "cal").map { standIn.user(it) }
        val chatId = ChannelRepository(a).createGroup("G", listOf(b.uid, c.uid)).chatId
        // No route promotes a member, so b gets role 1 directly. That passes admin() but ranks
        // between a's 2 and c's 0, so target() refuses a (2 ≥ 1) and accepts c (0 < 1).
        synchronized(standIn.server.store) { standIn.server.store.channels[chatId]!!.members[b.uid]!!.role = 1 }
        val rb = ChannelRepository(b)
        refused("不能操作同级或更高级的成员") { rb.kickMember(chatId, a.uid) }
        rb.muteMember(chatId, c.uid, true)
        assertTrue(rb.getMembers(chatId).single { it.uid == c.uid }.muted)
    }

    @Test
    fun onlyTheOwnerSeesTheOwnerRows() {
        val (a, b) = listOf("ada", "bea").map { standIn.user(it) }
        val chatId = runBlocking { ChannelRepository(a).createGroup("Crew", listOf(b.uid)).chatId }
        var viewer by mutableStateOf(b)
        var shown by mutableStateOf("no-such-chat")
        compose.setContent {
            // key drops what GroupDetailScreen remembered whenever viewer changes, so a's view is
            // built fresh rather than reusing what was loaded for b.
            key(viewer) {
                GroupDetailScreen(
                    chatId = shown, chatType = ChatType.GROUP, channelRepo = ChannelRepository(viewer), myUid = viewer.uid,
                    onBack = {}, onOpenGroupMembers = {}, onOpenInviteMembers = {}, onLeaveGroup = {}, onDissolveGroup = {},
                )
            }
        }
        // A failed load's error gives way to the next chat's content.
        compose.waitUntil(5000) { compose.onAllNodes(hasText("会话不存在")).fetchSemanticsNodes().isNotEmpty() }
        shown = chatId
        // Waiting first for a row that b can see means the owner-only rows are checked after
        // loading has finished, not merely before they are drawn.
        compose.waitUntil(5000) { compose.onAllNodes(hasText("Leave Group")).fetchSemanticsNodes().isNotEmpty() }
        listOf("Delete Group", "Mute All", "Admin & Members").forEach {
            assertTrue(it, compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isEmpty())
        }
        viewer = a
        compose.waitUntil(5000) { compose.onAllNodes(hasText("Delete Group")).fetchSemanticsNodes().isNotEmpty() }
        listOf("Mute All", "Admin & Members").forEach {
            assertTrue(it, compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty())
        }
    }

    @Test
    fun theOwnerMutesKicksAndMakesALinkOnScreen() {
        val (a, b, c) = listOf("al", "bo", "cy").map { standIn.user(it) }
        val repo = ChannelRepository(a)
        val chatId = runBlocking { repo.createGroup("Ops", listOf(b.uid, c.uid)).chatId }
        var links by mutableStateOf(false)
        compose.setContent {
            if (links) InviteLinksScreen(chatId, repo) {} else GroupMembersScreen(chatId, repo, a.uid, {}, "")
        }
        // hasText matches the whole text by default, so two "Member" labels mean b and c have
        // loaded; each gets an Actions button because both rank below the owner.
        compose.waitUntil(5000) { compose.onAllNodes(hasText("Member")).fetchSemanticsNodes().size == 2 }
        assertEquals(2, compose.onAllNodes(hasContentDescription("Actions")).fetchSemanticsNodes().size)
        // The closing member check shows that index 0 acted on b and index 1 on c; "Mute" confirms
        // the action.
        compose.onAllNodes(hasContentDescription("Actions"))[0].performClick()
        compose.onNodeWithText("Mute Member").performClick()
        compose.onNodeWithText("Mute").performClick()
        compose.waitUntil(5000) { compose.onAllNodes(hasText("Member · Muted")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasContentDescription("Actions"))[1].performClick()
        compose.onNodeWithText("Kick from Group").performClick()
        compose.waitUntil(5000) { compose.onAllNodes(hasText("cy")).fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf(a.uid to false, b.uid to true), runBlocking { repo.getMembers(chatId) }.map { it.uid to it.muted })

        // Entering 1 as the maximum makes the new link list 0 uses of 1.
        links = true
        compose.onNode(hasText("Max Uses (empty = unlimited)")).performTextInput("1")
        compose.onNodeWithText("Create Link").performClick()
        compose.waitUntil(5000) { compose.onAllNodes(hasText("Uses 0/1", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun friendsArePickedToCreateAndThenToInvite() {
        val (a, b, c, d) = listOf("ari", "bea", "col", "dee").map { standIn.user(it) }
        synchronized(standIn.server.store) { listOf(b, c, d).forEach { standIn.server.store.friendsOf(a.uid)[it.uid] = Friendship() } }
        val repo = ChannelRepository(a)
        // Setting created swaps the create screen for the invite screen; invited is a plain
        // variable because only waitUntil's polling reads it.
        var created by mutableStateOf<String?>(null)
        var invited = false
        compose.setContent {
            val chatId = created
            if (chatId == null) CreateGroupScreen(ContactsViewModel(a), repo, {}) { created = it }
            else InviteMembersScreen(chatId, ContactsViewModel(a), repo) { invited = true }
        }
        compose.onNode(hasSetTextAction()).performTextInput("Trip")
        compose.waitUntil(5000) { compose.onAllNodes(hasText("col")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("bea").performClick()
        compose.onNodeWithText("col").performClick()
        compose.onNodeWithContentDescription("Create").performClick()
        compose.waitUntil(5000) { created != null }
        // Queries the server on every call, so the later check sees dee.
        val members = { runBlocking { repo.getMembers(created!!) }.map { it.uid }.toSet() }
        assertEquals(setOf(a.uid, b.uid, c.uid), members())

        // bea is already a member, so only dee is offered.
        compose.waitUntil(5000) { compose.onAllNodes(hasText("dee")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodes(hasText("bea")).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("dee").performClick()
        compose.onNodeWithText("Invite").performClick()
        compose.waitUntil(5000) { invited }
        assertEquals(setOf(a.uid, b.uid, c.uid, d.uid), members())
    }
}

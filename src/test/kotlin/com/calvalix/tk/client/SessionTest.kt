/*
 * Exercises ApiClient and UserContext end to end against a StubServer on loopback ports, with
 * AppDatabase initialised under Robolectric so each UserContext has a local cache. Each test calls
 * start, creates accounts through register or a raw login post, and wraps each response in a
 * UserContext that is recorded for teardown. Server state is changed directly through
 * server.store, always under its monitor. Asynchronous effects such as pushes, kicks and
 * reconnects are awaited by polling the local cache, listeners or callbacks with waitFor.
 */
package com.calvalix.tk.client

import com.calvalix.tk.database.AppDatabase
import com.calvalix.tk.database.SendStatus
import com.calvalix.tk.dto.LoginRequest
import com.calvalix.tk.dto.LoginResponse
import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.protocol.payload.EditBody
import com.calvalix.tk.protocol.payload.Message
import com.calvalix.tk.protocol.payload.SyncEventType
import com.calvalix.tk.protocol.payload.TextBody
import com.calvalix.tk.protocol.payload.UserUpdateEvent
import com.calvalix.tk.stubs.Channel
import com.calvalix.tk.stubs.Member
import com.calvalix.tk.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * Assigned only by start, so every test must call start before anything else; otherwise stop
     * reads an uninitialised lateinit and throws.
     */
    private lateinit var server: StubServer
    /**
     * Every UserContext made through session lands here so stop can destroy it, including contexts
     * from failed tests.
     */
    private val contexts = mutableListOf<UserContext>()

    /**
     * The database is initialised before the server starts, so contexts created afterwards can
     * open their caches. minProtocolVersion goes straight to the server; tooOldAClientIsToldWhy
     * raises it to 2.
     */
    private fun start(minProtocolVersion: Int = 1) {
        AppDatabase.init(RuntimeEnvironment.getApplication())
        server = StubServer(minProtocolVersion = minProtocolVersion).start()
    }

    @After
    fun stop() {
        // Contexts are destroyed before the server stops, so their connections close while the
        // server is still running.
        contexts.forEach { it.destroy() }
        server.stop()
    }

    /**
     * Each call builds a new ApiClient. HTTP goes to the stub's httpPort and the TCP connection to
     * its tcpPort, both on 127.0.0.1.
     */
    private fun client() = ApiClient(ServerConfig("http://127.0.0.1:${server.httpPort}", "127.0.0.1", server.tcpPort))

    /**
     * Turns a login or register response into a live UserContext that shares the client's
     * tokenStorage. The context is registered for teardown.
     */
    private fun session(resp: LoginResponse, client: ApiClient) =
        UserContext(resp.accessToken, resp.uid, resp.user, client, client.tokenStorage).also { contexts += it }

    /**
     * Registers with password "pw" and invite code "invite". runBlocking lets non-suspending tests
     * such as restoreSessionGivesBackThePersistedOne call it.
     */
    private fun registered(account: String): UserContext = runBlocking {
        val client = client()
        session(client.register(account, "pw", "invite"), client)
    }

    /**
     * Re-checks cond every 20 ms and fails the test with the label once 5000 ms have passed
     * without it holding.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    @Test
    fun registerThenLogInAndRefuseAWrongPassword() = runBlocking {
        start()
        val client = client()
        val reg = client.register("alice", "secret", "invite")
        val login = client.login("alice", "secret")
        assertEquals(reg.uid, login.uid)
        assertEquals("alice", login.user.account)
        try {
            client.login("alice", "wrong")
            fail("wrong password accepted")
        } catch (e: ApiException) {
            // The wrong password must surface as an ApiException whose message is the server's own
            // error text, passed through unchanged.
            assertEquals("账号或密码错误", e.message)
        }
    }

    @Test
    fun connectsAndIsKickedFromAnotherDevice() = runBlocking {
        start()
        val ctx = registered("bob")
        var forcedOut = false
        ctx.setOnForceLogout { forcedOut = true }
        ctx.connectTcp()
        assertEquals(UserContext.ConnectionState.CONNECTED, ctx.connectionState.value)

        val pcClient = client()
        // A raw post is used because it lets the request carry its own device id "pc-1" and name
        // "PC". The test's login and register helpers send neither.
        val pc = session(pcClient.post<LoginRequest, LoginResponse>("/api/auth/login", LoginRequest("bob", "pw", "pc-1", "PC")), pcClient)
        // This device comes first and is online because it holds a TCP connection. pc-1 is listed
        // but offline because it never called connectTcp.
        assertEquals(listOf(UserContext.DEVICE_ID to true, "pc-1" to false), ctx.getDevices().map { it.deviceId to it.online })
        pc.kickDevice(UserContext.DEVICE_ID)

        // The kick issued from pc reaches ctx asynchronously over TCP, so the test polls the
        // callback flag. The test then checks that the server has also dropped ctx's access token.
        waitFor("force logout") { forcedOut }
        assertEquals(UserContext.ConnectionState.DISCONNECTED, ctx.connectionState.value)
        assertTrue(server.store.sessions[ctx.accessToken] == null)
    }

    @Test
    fun tooOldAClientIsToldWhy() = runBlocking {
        start(minProtocolVersion = 2)
        val ctx = registered("carol")
        var reason: String? = null
        // This callback receives the reason before connectTcp throws, which is why reason can be
        // compared with the exception message in the catch.
        ctx.setOnVersionUnsupported { reason = it }
        try {
            ctx.connectTcp()
            fail("old version accepted")
        } catch (e: ApiException) {
            assertEquals(e.message, reason)
        }
        // reason is non-null by this point because the handshake failed, and its text carries the
        // minimum version 2 that was passed to start.
        assertTrue(reason!!.contains("最低支持版本 2"))
    }

    @Test
    fun syncEventsApplyAndTheLastEventIdSurvivesAReconnect() = runBlocking {
        start()
        val ctx = registered("dave")
        ctx.connectTcp()
        val store = server.store
        // Event 1 carries u-x's name and avatar, and the cache learns it through the live
        // connection, not through a reconnect.
        synchronized(store) { store.addEvent(ctx.uid, SyncEventType.USER_UPDATE.code, UserUpdateEvent("u-x", "Xavier", "/x.png", 1).encode()) }
        waitFor("user update") { ctx.localCache.getUser("u-x")?.name == "Xavier" }

        // A replay of event 1 would overwrite this; event 2 comes while the connection is down.
        ctx.localCache.upsertUser("u-x", "local", "", 2)
        // Disconnecting and adding event 2 under one lock means event 2 exists only while the
        // client is offline. The test never calls connectTcp again, so UserContext must reconnect
        // by itself and catch up.
        synchronized(store) {
            store.disconnect(ctx.accessToken, false)
            store.addEvent(ctx.uid, SyncEventType.USER_UPDATE.code, UserUpdateEvent("u-y", "Yvonne", "", 3).encode())
        }
        waitFor("catch-up after reconnect") { ctx.localCache.getUser("u-y") != null }
        assertEquals(UserContext.ConnectionState.CONNECTED, ctx.connectionState.value)
        // The locally written name survives, which shows that catch-up resumed after event 1
        // instead of replaying it. The last event id of 2 confirms that both events were recorded.
        assertEquals("local", ctx.localCache.getUser("u-x")!!.name)
        assertEquals(2L, ctx.localCache.getLastEventId())
    }

    @Test
    fun restoreSessionGivesBackThePersistedOne() {
        start()
        val ctx = registered("erin")
        ctx.persistSession()
        // The call is made on a brand-new ApiClient with no runBlocking, so restoreSession reads
        // the triple that persistSession stored without a network call. It is non-null only after
        // that persist.
        val (token, uid, userJson) = client().restoreSession()!!
        assertEquals(ctx.accessToken, token)
        assertEquals(ctx.uid, uid)
        // The restored user travels as JSON and must decode with ApiClient.json into a value equal
        // to the context's current user.
        assertEquals(ctx.currentUser.value, ApiClient.json.decodeFromString(com.calvalix.tk.dto.UserDto.serializer(), userJson))
    }

    /**
     * Replaces any channel "c1" with a GROUP channel named "g" holding exactly the given users,
     * each as a Member built with 0.
     */
    private fun group(vararg users: UserContext) = synchronized(server.store) {
        server.store.channels["c1"] = Channel("c1", ChatType.GROUP, "g").apply {
            users.forEach { members[it.uid] = Member(it.uid, 0) }
        }
    }

    @Test
    fun aMessageArrivesLiveAndHistoryPages() = runBlocking {
        start()
        val a = registered("fay")
        val b = registered("gus")
        val c = registered("hal")
        group(a, b, c)
        a.connectTcp()
        b.connectTcp()
        val received = CopyOnWriteArrayList<Message>()
        b.addMessageListener { received += it }

        // a sends first in a fresh channel, so the server assigns serverSeq 1. b receives the same
        // seq and counts one unread message in its cached conversation.
        val sent = a.sendMessage("c1", ChatType.GROUP, TextBody("hello", emptyList()))
        waitFor("live message") { received.isNotEmpty() }
        assertEquals("hello", (received.single().body as TextBody).text)
        assertEquals(sent.serverSeq, received.single().serverSeq)
        assertEquals(1L, sent.serverSeq)
        assertEquals(1L, b.localCache.getConversation("c1")!!.unread_count)

        repeat(4) { a.sendMessage("c1", ChatType.GROUP, TextBody("m$it", emptyList())) }
        // c connects only after all five messages exist. c gets nothing live, so its cache fills
        // only from loadHistory.
        c.connectTcp()
        // The first page of 3 stores seqs 5, 4 and 3, newest first, and reports more. The call
        // from 3 brings the remaining two, so hasMore turns false and the cache holds all five.
        assertTrue(c.loadHistory("c1", 0, 3).hasMore)
        assertEquals(listOf(5L, 4L, 3L), c.localCache.getMessagesBeforeSeq("c1", Long.MAX_VALUE, 10).map { it.serverSeq })
        assertFalse(c.loadHistory("c1", 3, 3).hasMore)
        assertEquals(5, c.localCache.getMessagesBeforeSeq("c1", Long.MAX_VALUE, 10).size)
    }

    @Test
    fun editsTypingAndReadMarksReachThePeer() = runBlocking {
        start()
        val a = registered("ivy")
        val b = registered("jon")
        group(a, b)
        a.connectTcp()
        b.connectTcp()
        val events = CopyOnWriteArrayList<String>()
        b.addEditListener { chatId, msgId, text, _ -> events += "edit $chatId $msgId $text" }
        b.addTypingListener { chatId, sender, _ -> events += "typing $chatId ${sender == a.uid}" }
        a.addReadListener { chatId, seq -> events += "read $chatId $seq" }

        val sent = a.sendMessage("c1", ChatType.GROUP, TextBody("helo", emptyList()))
        // The edit is held back until b has cached message 1, so the edit has a row on b's side to
        // apply to.
        waitFor("message") { b.localCache.getMaxSeq("c1") == 1L }
        a.sendTyping("c1", ChatType.GROUP)
        // An edit is sent as an ordinary message with an EditBody that names the original
        // messageId and the new text.
        a.sendMessage("c1", ChatType.GROUP, EditBody(sent.messageId, "hello", 5))
        b.markRead("c1", 1)

        waitFor("edit, typing and read") { events.size == 3 }
        // The three notifications come over different paths and in no fixed order, so the test
        // compares them as a set.
        assertEquals(setOf("typing c1 true", "edit c1 ${sent.messageId} hello", "read c1 1"), events.toSet())
        // The edit rewrites the original cached row on both sender and receiver, so each side
        // still has one message. That row now shows the new text and has the edited flag set.
        for (ctx in listOf(a, b)) {
            val cached = ctx.localCache.getMessages("c1").single().message
            assertEquals("hello", (cached.body as TextBody).text)
            assertTrue(Message.isEdited(cached.flags))
        }
        assertEquals(1L, a.localCache.getPeerReadSeq("c1"))
    }

    @Test
    fun aRefusedSendIsMarkedFailedWithTheServersReason() = runBlocking {
        start()
        val a = registered("kim")
        group(a)
        // Muting is set on the server's member record for a, so only the server can refuse the
        // send.
        synchronized(server.store) { server.store.channels["c1"]!!.members[a.uid]!!.muted = true }
        a.connectTcp()
        try {
            // The explicit clientMsgNo "no-1" lets the test find the locally inserted row after
            // the send fails.
            a.sendMessage("c1", ChatType.GROUP, TextBody("hi", emptyList()), "no-1")
            fail("muted member could send")
        } catch (e: ApiException) {
            assertEquals("你已被禁言", e.message)
        }
        // The failed send leaves its local row in place, with status FAILED, instead of removing
        // it.
        assertEquals(SendStatus.FAILED, a.localCache.getMessages("c1").single { it.clientMsgNo == "no-1" }.sendStatus)
    }
}

/*
 * A JUnit rule that starts a StubServer, initializes the app database and stores the server's HTTP
 * and TCP addresses in TokenStorage. It then runs the optional prepare block with the rule as
 * receiver, so the block can register users and seed the server's store. Sessions made through
 * session or user are collected and destroyed before the server stops. bareActivity places this
 * rule outside a package-manager registration and the compose rule, so the server is up before any
 * activity is created.
 */
package com.calvalix.tk

import android.content.ComponentName
import androidx.activity.ComponentActivity
import com.calvalix.tk.client.ApiClient
import com.calvalix.tk.client.ServerConfig
import com.calvalix.tk.client.UserContext
import com.calvalix.tk.database.AppDatabase
import com.calvalix.tk.dto.LoginResponse
import com.calvalix.tk.storage.TokenStorage
import com.calvalix.tk.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the stand-in and points the app at it before an activity starts; prepare runs after that.
 * The sessions made through it end with it.
 */
class StandInRule(private val minVersion: Int = 1, private val prepare: StandInRule.() -> Unit = {}) : ExternalResource() {
    lateinit var server: StubServer
    private val sessions = mutableListOf<UserContext>()

    // Each call builds a new ApiClient. server is lateinit, so calling this before before() has
    // run throws.
    fun client() = ApiClient(ServerConfig("http://127.0.0.1:${server.httpPort}", "127.0.0.1", server.tcpPort))

    fun session(client: ApiClient, resp: LoginResponse) =
        UserContext(resp.accessToken, resp.uid, resp.user, client, client.tokenStorage).also { sessions += it }

    /** A newly registered user's session (password "secret1"), connected when connect is set. */
    fun user(account: String, connect: Boolean = false): UserContext = runBlocking {
        val client = client()
        // The registration response becomes a tracked UserContext, so after() destroys it along
        // with the others.
        session(client, client.register(account, "secret1", "c0de")).also { if (connect) it.connectTcp() }
    }

    override fun before() {
        server = StubServer(minProtocolVersion = minVersion).start()
        AppDatabase.init(RuntimeEnvironment.getApplication())
        TokenStorage().saveServerConfig("http://127.0.0.1:${server.httpPort}", "127.0.0.1", server.tcpPort)
        prepare()
    }

    override fun after() {
        // runCatching keeps one failing destroy from skipping the remaining sessions or the server
        // shutdown.
        sessions.forEach { runCatching { it.destroy() } }
        server.stop()
    }
}

/** The stand-in, then the bare ComponentActivity the screens are shown in made known to the package manager, then [compose]. */
fun bareActivity(standIn: StandInRule, compose: TestRule): RuleChain = RuleChain.outerRule(standIn).around(object : ExternalResource() {
    override fun before() {
        val app = RuntimeEnvironment.getApplication()
        // Registers the bare ComponentActivity with Robolectric's package manager, so the compose
        // rule can launch it.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}).around(compose)

/*
 * Chooses between the login and register screens and the main app, depending on whether a
 * UserContext session is held. One ApiClient, built from saved server settings or from defaults,
 * serves every session. On launch a stored session is rebuilt and connected before the main UI
 * shows. A fresh login or registration instead creates the session at once and connects in the
 * background. Each session gets callbacks that tear it down and return to Login when the server
 * forces a logout or refuses the client version.
 */
package com.calvalix.tk

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.calvalix.tk.client.ApiClient
import com.calvalix.tk.client.ServerConfig
import com.calvalix.tk.client.UserContext
import com.calvalix.tk.client.isShowAdvancedSettings
import com.calvalix.tk.dto.UserDto
import com.calvalix.tk.navigation.NavDestination
import com.calvalix.tk.storage.TokenStorage
import com.calvalix.tk.ui.screen.LoginScreen
import com.calvalix.tk.ui.screen.RegisterScreen
import com.calvalix.tk.ui.theme.TeamTalkTheme
import com.calvalix.tk.util.AppLog
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * ignoreUnknownKeys lets a stored user JSON with extra fields still decode.
 */
private val appJson = Json { ignoreUnknownKeys = true }

@Composable
fun App() {
    val context = LocalContext.current

    // remember has no key here, so the client is built once for as long as App stays composed.
    // Later server changes go through updateConfig on this same instance.
    val client = remember {
        val defaultConfig = ServerConfig()
        val localStorage = TokenStorage()
        val savedServerUrl = localStorage.loadSavedServerBaseUrl()
        val savedTcpHost = localStorage.loadSavedTcpHost()
        val savedTcpPort = localStorage.loadSavedTcpPort()
        // Saved settings are used only when both the base URL and the TCP host are present. A
        // missing port alone falls back to the default port.
        val config = if (savedServerUrl != null && savedTcpHost != null) {
            ServerConfig(
                baseUrl = savedServerUrl,
                tcpHost = savedTcpHost,
                tcpPort = savedTcpPort ?: defaultConfig.tcpPort,
            )
        } else {
            defaultConfig
        }
        // ApiClient makes its own TokenStorage, which the rest of App uses through
        // client.tokenStorage. The local one above only reads the saved server settings.
        ApiClient(config)
    }

    val showAdvancedSettings = remember { isShowAdvancedSettings() }

    // This is read only while userContext is null, where it picks between Login and Register.
    var currentDestination by remember { mutableStateOf<NavDestination>(NavDestination.Login) }
    // Assigning this swaps the whole UI between the two branches below. Every teardown path calls
    // destroy before setting it to null.
    var userContext by remember { mutableStateOf<UserContext?>(null) }
    // Non-null while the version dialog is shown, and holds the server's reason text.
    var versionUnsupportedError by remember { mutableStateOf<String?>(null) }
    // Held above the branches, so the connect launched at login outlives the Login screen.
    val coroutineScope = rememberCoroutineScope()

    // This is keyed on client, so the same lambda is handed to every UserContext. It tears down
    // the session, drops the stored token and raises the dialog below.
    val onVersionUnsupported: (String) -> Unit = remember(client) {
        { reason ->
            userContext?.destroy()
            userContext = null
            // Clearing the token means the next launch finds no session and stays on Login,
            // instead of retrying with a client the server refuses.
            client.tokenStorage.clear()
            currentDestination = NavDestination.Login
            versionUnsupportedError = reason
        }
    }

    // Try to restore saved session on first launch
    LaunchedEffect(Unit) {
        // restoreSession only reads storage, and nothing goes to the server until connectTcp
        // below.
        val session = client.restoreSession()
        // A null session means nothing is stored, and the screen stays on Login.
        val (token, uid, userDtoJson) = session ?: return@LaunchedEffect
        try {
            val user = appJson.decodeFromString(UserDto.serializer(), userDtoJson)
            val restored = UserContext(
                accessToken = token,
                uid = uid,
                initialUser = user,
                apiClient = client,
                tokenStorage = client.tokenStorage,
            ).apply {
                // A server kick or a refused auth during this session runs this callback. destroy
                // ends the connection, and the UI returns to Login.
                setOnForceLogout {
                    userContext?.destroy()
                    userContext = null
                    currentDestination = NavDestination.Login
                }
                setOnVersionUnsupported(onVersionUnsupported)
                // This writes the same token and uid back, with the user re-encoded from the
                // decoded DTO.
                persistSession()
            }
            // Here connectTcp is awaited before userContext is set. A connection failure therefore
            // lands in the catch below, and the session is discarded.
            restored.connectTcp()
            userContext = restored
            currentDestination = NavDestination.Main()
            AppLog.i("App", "Session restored for uid=${user.uid}")
        } catch (e: Exception) {
            AppLog.e("App", "Failed to restore session", e)
            // Any decode or connect failure wipes the stored token, so the next launch does not
            // retry the same broken session and lands on Login.
            client.tokenStorage.clear()
        }
    }

    if (userContext != null) {
        // The key is Unit, but this call sits inside the if. It leaves composition on logout and
        // runs again each time a session becomes active.
        LaunchedEffect(Unit) {
            requestBatteryOptimizationWhitelist(context)
        }
        // userContext is a delegated property, so it cannot be smart-cast. The null check just
        // above is what makes the !! hold.
        val ctx = userContext!!
        // The logout callback given to MainAppContent also clears the stored token, so the next
        // launch starts at Login.
        MainAppContent(
            userContext = ctx,
            onLogout = {
                userContext?.destroy()
                userContext = null
                client.tokenStorage.clear()
                currentDestination = NavDestination.Login
            },
        )
    } else {
        TeamTalkTheme {

            // client.login throws when the server refuses, so the exception propagates to the
            // caller of onLogin. true is returned only after a session has been built.
            val onLogin: suspend (String, String) -> Boolean = { account, password ->
                val response = client.login(account, password)
                val newCtx = UserContext(
                    accessToken = response.accessToken,
                    uid = response.uid,
                    initialUser = response.user,
                    apiClient = client,
                    tokenStorage = client.tokenStorage,
                ).apply {
                    setOnForceLogout {
                        userContext?.destroy()
                        userContext = null
                        currentDestination = NavDestination.Login
                    }
                    setOnVersionUnsupported(onVersionUnsupported)
                    // The session is stored before the TCP connect, so it survives a restart even
                    // if the connect fails.
                    persistSession()
                }
                coroutineScope.launch {
                    // Unlike the restore path, the connect is not awaited. userContext is set
                    // right away, so the main UI shows while connecting, and a failed connect is
                    // only logged.
                    try {
                        newCtx.connectTcp()
                    } catch (e: Exception) {
                        AppLog.e("App", "connectTcp after login failed", e)
                    }
                }
                userContext = newCtx
                true
            }

            // Same steps as onLogin, except that the account is created by client.register with
            // the given code.
            val onRegister: suspend (String, String, String) -> Boolean = { account, password, code ->
                val response = client.register(account, password, code)
                val newCtx = UserContext(
                    accessToken = response.accessToken,
                    uid = response.uid,
                    initialUser = response.user,
                    apiClient = client,
                    tokenStorage = client.tokenStorage,
                ).apply {
                    setOnForceLogout {
                        userContext?.destroy()
                        userContext = null
                        currentDestination = NavDestination.Login
                    }
                    setOnVersionUnsupported(onVersionUnsupported)
                    persistSession()
                }
                coroutineScope.launch {
                    try {
                        newCtx.connectTcp()
                    } catch (e: Exception) {
                        AppLog.e("App", "connectTcp after register failed", e)
                    }
                }
                userContext = newCtx
                true
            }

            // Main shows nothing in this branch. The main UI appears only through the userContext
            // branch above.
            when (currentDestination) {
                is NavDestination.Login -> {
                    // The switch to the main UI comes from onLogin setting userContext. The Main
                    // value set on success is not read while a session exists. onConfigChanged
                    // updates the live client and saves the new base URL and host with the current
                    // port, which the remember block reads on the next launch.
                    LoginScreen(
                        onLoginSuccess = {
                            currentDestination = NavDestination.Main()
                        },
                        onGotoRegister = {
                            currentDestination = NavDestination.Register
                        },
                        onLogin = onLogin,
                        showAdvancedSettings = showAdvancedSettings,
                        savedBaseUrl = client.baseUrl,
                        savedTcpHost = client.tcpHost,
                        onConfigChanged = { baseUrl, tcpHost ->
                            client.updateConfig(baseUrl, tcpHost)
                            client.tokenStorage.saveServerConfig(baseUrl, tcpHost, client.tcpPort)
                        },
                    )
                }
                is NavDestination.Register -> {
                    // Same pattern as Login: the main UI appears because onRegister sets
                    // userContext.
                    RegisterScreen(
                        onRegisterSuccess = {
                            currentDestination = NavDestination.Main()
                        },
                        onBackToLogin = {
                            currentDestination = NavDestination.Login
                        },
                        onRegister = onRegister,
                    )
                }
                else -> {}
            }
        }
    }

    // The dialog is drawn outside both branches, so it still shows after onVersionUnsupported has
    // cleared the session.
    if (versionUnsupportedError != null) {
        // Dismissing the dialog and pressing the button both clear the error, which removes the
        // dialog.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { versionUnsupportedError = null },
            confirmButton = {
                androidx.compose.material3.Button(
                    onClick = { versionUnsupportedError = null },
                ) {
                    androidx.compose.material3.Text("确定")
                }
            },
            title = {
                androidx.compose.material3.Text("版本不兼容")
            },
            text = {
                androidx.compose.material3.Text("服务器已升级，当前客户端版本不再支持。请下载最新版本。\n\n$versionUnsupportedError")
            },
        )
    }
}

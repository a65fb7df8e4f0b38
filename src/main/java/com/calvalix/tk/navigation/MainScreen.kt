/*
 * Shows the three-tab main screen: a bottom NavigationBar picks a MainTab, and the body renders
 * the conversation list, contacts or profile screen for that tab. The selected tab is an index
 * into MainTab.entries kept in composition state, and a LaunchedEffect keyed on it loads that
 * tab's data whenever the index changes. Each screen collects a StateFlow from a view model on the
 * shared app state, and user actions either call state.navigateTo with a NavDestination or launch
 * a suspend call in a scope tied to this composable.
 */
package com.calvalix.tk.navigation

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.calvalix.tk.client.UserContext
import com.calvalix.tk.LocalAppState
import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.ui.screen.ContactsScreen
import com.calvalix.tk.ui.screen.ConversationListScreen
import com.calvalix.tk.ui.screen.MeScreen
import com.calvalix.tk.util.AppLog
import kotlinx.coroutines.launch

/**
 * 主屏（TabBar） — 会话/通讯录/我的
 * 懒初始化：切换 Tab 时才加载对应数据
 */
@Composable
fun MainScreen(onLogout: () -> Unit, initialTab: Int = 0) {
    val state = LocalAppState.current
    // initialTab is used directly as an index into MainTab.entries, so it must be 0 to 2 or the
    // first entries lookup throws; remember reads it only once, so a later initialTab value does
    // not move the selection.
    var selectedTab by remember { mutableIntStateOf(initialTab) }
    val scope = rememberCoroutineScope()

    // 切换 Tab 时才加载对应数据
    LaunchedEffect(selectedTab) {
        // The effect restarts on every change of selectedTab, so each return to a tab reloads it,
        // e.g. Conversations, then Me, then Conversations calls loadConversations twice. A failed
        // load is logged and swallowed, leaving the view model's previous state on screen.
        when (MainTab.entries[selectedTab]) {
            MainTab.Conversations -> {
                try { state.conversationVm.loadConversations() } catch (e: Exception) { AppLog.e("MainScreen", "loadConversations failed", e) }
            }
            MainTab.Contacts -> {
                try { state.contactsVm.loadFriends() } catch (e: Exception) { AppLog.e("MainScreen", "loadFriends failed", e) }
            }
            MainTab.Me -> {} // 无需加载
        }
    }

    // Collected outside the tab switch so the subscription survives tab changes, though only the
    // Conversations tab reads it.
    val connectionState by state.userContext.connectionState.collectAsState()
    // With zero content insets, the padding handed to the body comes from the bottom bar alone,
    // not from system bars.
    Scaffold(
        bottomBar = {
            NavigationBar {
                // Item index and the stored selectedTab both follow enum declaration order, which
                // keeps the highlighted item and the body in step.
                MainTab.entries.forEachIndexed { index, tab ->
                    NavigationBarItem(
                        selected = selectedTab == index,
                        onClick = { selectedTab = index },
                        icon = {
                            when (tab) {
                                MainTab.Conversations -> Icon(Icons.AutoMirrored.Filled.Chat, tab.label)
                                MainTab.Contacts -> Icon(Icons.Default.Contacts, tab.label)
                                MainTab.Me -> Icon(Icons.Default.Person, tab.label)
                            }
                        },
                        label = { Text(tab.label) }
                    )
                }
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        when (MainTab.entries[selectedTab]) {
            MainTab.Conversations -> {
                val convState by state.conversationVm.state.collectAsState()
                // Any state other than CONNECTED is shown to the list as disconnected.
                val isConnected = connectionState == UserContext.ConnectionState.CONNECTED
                // On tap, readSeq is taken from the view model's current value at click time
                // rather than the collected convState; a chatId not found in the list opens the
                // chat with readSeq 0. Delete, pin and mute run in scope, so they are cancelled if
                // MainScreen leaves composition.
                ConversationListScreen(
                    state = convState,
                    isConnected = isConnected,
                    imageBaseUrl = state.imageBaseUrl,
                    onNavigateToChat = { chatId, chatType, chatName ->
                        val readSeq = state.conversationVm.state.value.conversations
                            .find { it.chatId == chatId }
                            ?.readSeq ?: 0L
                        state.navigateTo(
                            NavDestination.Chat(
                                chatId = chatId,
                                chatType = ChatType.fromCode(chatType),
                                chatName = chatName,
                                readSeq = readSeq
                            )
                        )
                    },
                    onDeleteConversation = { chatId ->
                        scope.launch { state.conversationVm.deleteConversation(chatId) }
                    },
                    onTogglePin = { chatId, isPinned ->
                        scope.launch { state.conversationVm.togglePin(chatId, isPinned) }
                    },
                    onToggleMute = { chatId, isMuted ->
                        scope.launch { state.conversationVm.toggleMute(chatId, isMuted) }
                    },
                    onSearchClick = { state.navigateTo(NavDestination.SearchMessages()) },
                    modifier = Modifier.padding(padding)
                )
            }
            MainTab.Contacts -> {
                val contactsState by state.contactsVm.contactsState.collectAsState()
                ContactsScreen(
                    state = contactsState,
                    imageBaseUrl = state.imageBaseUrl,
                    onSearchClick = { state.navigateTo(NavDestination.SearchUsers) },
                    onFriendApplyClick = { state.navigateTo(NavDestination.FriendApplies) },
                    onContactClick = { peerId, friendName ->
                        // Contact tap: ensure 1v1 channel exists, then open ChatScreen
                        scope.launch {
                            // The channel is resolved before navigating; if ensurePersonalChannel
                            // throws, the error is logged and the user stays on the contacts list.
                            try {
                                val dto = state.channelRepo.ensurePersonalChannel(peerId)
                                // Only an empty channel name falls back to the tapped friend's
                                // name; a name of spaces is kept as is.
                                val name = dto.name.ifEmpty { friendName }
                                state.navigateTo(
                                    NavDestination.Chat(
                                        chatId = dto.chatId,
                                        chatType = ChatType.fromCode(dto.chatType),
                                        chatName = name,
                                        otherUid = peerId  // 1v1 会话，预设 peerId
                                    )
                                )
                            } catch (e: Exception) {
                                AppLog.e("MainScreen", "ensurePersonalChannel failed", e)
                            }
                        }
                    },
                    onCreateGroup = { state.navigateTo(NavDestination.CreateGroup) },
                    modifier = Modifier.padding(padding)
                )
            }
            MainTab.Me -> {
                val currentUser = state.currentUser
                MeScreen(
                    currentUser = currentUser,
                    imageBaseUrl = state.imageBaseUrl,
                    currentTheme = state.themeMode,
                    onThemeChange = { state.toggleTheme(it) },
                    onEditProfile = { state.navigateTo(NavDestination.EditProfile) },
                    onPwdChange = { state.navigateTo(NavDestination.ChangePassword) },
                    onBlacklist = { state.navigateTo(NavDestination.Blacklist) },
                    onDeviceClick = { state.navigateTo(NavDestination.DeviceManagement) },
                    onLogout = onLogout,
                    modifier = Modifier.padding(padding)
                )
            }
        }
    }
}

/**
 * Declaration order fixes each tab's index, so reordering entries changes which screen a given
 * initialTab opens; label serves as both the bar text and the icon's content description.
 */
enum class MainTab(val label: String) {
    Conversations("会话"),
    Contacts("通讯录"),
    Me("我的"),
}

/*
 * Renders the signed-in part of the app. It keeps the theme choice, creates the conversation and
 * contacts view models and an AndroidAppState that holds the current NavDestination, then draws
 * one screen per destination variant. Screen callbacks launch suspend calls on a single coroutine
 * scope tied to this composition, and most moves between screens go through appState.navigateTo or
 * navigateBack. Message, typing, edit and read listeners are registered on the UserContext inside
 * DisposableEffect blocks, and the remover functions those calls return are run on dispose. A
 * pending invite token opens the join-by-link screen, and loadDevices feeds the device management
 * screen.
 */
package com.calvalix.tk

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import com.calvalix.tk.client.UserContext
import com.calvalix.tk.client.LocalUserContext
import com.calvalix.tk.dto.DeviceDto
import com.calvalix.tk.navigation.MainScreen
import com.calvalix.tk.navigation.NavDestination
import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.ui.screen.ChangePasswordScreen
import com.calvalix.tk.ui.screen.ChatScreen
import com.calvalix.tk.ui.screen.EditProfileScreen
import com.calvalix.tk.ui.screen.ForwardScreen
import com.calvalix.tk.ui.screen.FriendAppliesScreen
import com.calvalix.tk.ui.screen.GroupDetailScreen
import com.calvalix.tk.ui.screen.InviteLinksScreen
import com.calvalix.tk.ui.screen.InviteMembersScreen
import com.calvalix.tk.ui.screen.SearchMessagesScreen
import com.calvalix.tk.ui.screen.SearchUsersScreen
import com.calvalix.tk.ui.screen.UserProfileScreen
import com.calvalix.tk.ui.theme.TeamTalkTheme
import com.calvalix.tk.util.AppLog
import com.calvalix.tk.viewmodel.ChatViewModel
import com.calvalix.tk.viewmodel.ContactsViewModel
import com.calvalix.tk.viewmodel.ConversationViewModel
import com.calvalix.tk.viewmodel.SearchViewModel
import kotlinx.coroutines.launch

@Composable
fun MainAppContent(userContext: UserContext, onLogout: () -> Unit) {
    // The mode is held in remembered state so that the setter handed to AndroidAppState causes
    // recomposition and a new isDark value. It starts at SYSTEM whenever this composable enters
    // composition.
    val themeModeState = remember { mutableStateOf(ThemeMode.SYSTEM) }
    val isDark = when (themeModeState.value) {
        // SYSTEM follows the device's dark setting, and that setting is read again on each
        // recomposition, while LIGHT and DARK ignore it.
        ThemeMode.SYSTEM -> androidx.compose.foundation.isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    TeamTalkTheme(darkTheme = isDark) {

    val scope = rememberCoroutineScope()
    // Keyed on uid, so a different user id builds a fresh ConversationViewModel. The contacts view
    // model below has no key and is created once for as long as this composable stays in
    // composition.
    val conversationVm = remember(userContext.uid) { ConversationViewModel(userContext) }
    val contactsVm = remember { ContactsViewModel(userContext) }
    // AndroidAppState receives the mode as it stands when first created, plus a lambda that writes
    // into themeModeState. A change made through that lambda therefore reaches isDark and the
    // theme above.
    val appState = remember {
        AndroidAppState(
            userContext, conversationVm, contactsVm,
            themeModeState.value, { themeModeState.value = it },
        )
    }

    // Every incoming message, for any chat, reloads the conversation list. The remover is run when
    // userContext changes or this composable leaves, so an old context keeps no listener.
    DisposableEffect(userContext) {
        val removeMessageListener = userContext.addMessageListener { _ ->
            scope.launch { conversationVm.loadConversations() }
        }
        onDispose { removeMessageListener() }
    }

    // An invite link the app was opened with goes to the joining screen.
    val inviteToken = pendingInviteToken.value
    // The shared token is cleared before navigating, so the effect that runs again with a null key
    // does nothing. The same link is therefore handled only once.
    LaunchedEffect(inviteToken) {
        if (inviteToken != null) {
            pendingInviteToken.value = null
            appState.navigateTo(NavDestination.JoinByLink(inviteToken))
        }
    }

    // Screens nested below can read the user context and app state through these locals without
    // being passed them as parameters.
    CompositionLocalProvider(
        LocalUserContext provides userContext,
        LocalAppState provides appState,
    ) {
        // System back is only intercepted away from Main. On Main the handler is disabled and the
        // default back behaviour applies.
        BackHandler(enabled = appState.navDestination !is NavDestination.Main) {
            appState.navigateBack()
        }
        // Login, Register and Me draw nothing in this when.
        when (val dest = appState.navDestination) {
            is NavDestination.Login,
            is NavDestination.Register,
            -> {}

            is NavDestination.Main -> {
                // initialTab chooses which tab MainScreen opens on, for example Main(1) as used
                // for the profile screen's fallback back target.
                MainScreen(onLogout, dest.initialTab)
            }

            is NavDestination.Chat -> {
                // The draft comes from the current conversation list by chatId and falls back to
                // an empty string when no conversation matches.
                val chatDraft = conversationVm.state.value.conversations
                    .find { it.chatId == dest.chatId }?.draft ?: ""
                // Remembered only while the Chat branch stays in composition, so leaving chat
                // screens drops this player.
                val voicePlayer = remember { com.calvalix.tk.audio.VoicePlayer() }
        // Keyed on chatId, so opening another chat builds a new view model with that destination's
        // readSeq and scrollToSeq. Opening the same chatId again with a different scrollToSeq
        // keeps the existing view model.
        val chatViewModel = remember(dest.chatId) {
            ChatViewModel(userContext, dest.chatId, dest.chatType, dest.readSeq, dest.scrollToSeq)
        }

                // Runs once per chatId: messages are loaded first, then the conversation list is
                // refreshed.
                LaunchedEffect(dest.chatId) {
                    chatViewModel.loadMessages()
                    conversationVm.loadConversations()
                }
                DisposableEffect(dest.chatId) {
                    // This listener runs alongside the global one above and passes on only
                    // messages for the open chat. A serverSeq of 0 or less skips the read mark,
                    // while for example seq 42 launches markRead(chatId, 42).
                    val removeMessageListener = userContext.addMessageListener { message ->
                        if (message.chatId == dest.chatId) {
                            chatViewModel.onNewMessage(message)
                            val seq = message.serverSeq
                            if (seq > 0) {
                                scope.launch { conversationVm.markRead(dest.chatId, seq) }
                            }
                        }
                    }
                    // The typing, edit and read listeners forward every event with its chatId and
                    // do not filter by the open chat here.
                    val removeTypingListener = userContext.addTypingListener { chatId, senderId, _ ->
                        chatViewModel.onTypingReceived(chatId, senderId)
                    }
                    val removeEditListener = userContext.addEditListener { chatId, msgId, text, timestamp ->
                        chatViewModel.onEditReceived(chatId, msgId, text, timestamp)
                    }
                    val removeReadListener = userContext.addReadListener { chatId, seq -> chatViewModel.onReadReceived(chatId, seq) }
                    // All four removers run together when chatId changes or the chat branch leaves
                    // composition, so no listener outlives its view model.
                    onDispose { removeMessageListener(); removeTypingListener(); removeEditListener(); removeReadListener() }
                }

                // uiState is collected from the view model's state, so each emission recomposes
                // the screen. Every suspend action is launched on the shared scope and does not
                // block the click.
                ChatScreen(
                    chatId = dest.chatId,
                    chatName = dest.chatName,
                    myUid = appState.uid,
                    chatType = dest.chatType,
                    uiState = chatViewModel.state.collectAsState().value,
                    onSendMessage = { text -> scope.launch { chatViewModel.sendText(text) } },
                    onLoadAround = { seq -> scope.launch { chatViewModel.loadAround(seq) } },
                    onSave = { msgId, seq -> scope.launch { chatViewModel.markRead(msgId, seq) } },
                    onLoadMore = { scope.launch { chatViewModel.loadMore() } },
                    onBack = { text ->
                        if (text.isBlank()) scope.launch {
                            // A blank text on leaving clears the stored draft, while non-blank
                            // text stays as onDraftChange last saved it. The clear and the reload
                            // are launched and may finish after navigateBack has already changed
                            // the destination.
                            conversationVm.updateDraft(dest.chatId, dest.chatType, "")
                        }
                        appState.navigateBack()
                        scope.launch { conversationVm.loadConversations() }
                    },
                    onSendVoice = { data, duration, transcribe -> scope.launch { chatViewModel.sendVoice(data, duration, transcribe) } },
                    onSendFile = { data, name -> scope.launch { chatViewModel.sendFile(data, name) } },
                    onSendImage = { data, name -> scope.launch { chatViewModel.sendImage(data, name) } },
                    onSendReply = { text, replyToMsgId, replyToUid, replyToName, replyToType ->
                        scope.launch { chatViewModel.sendReply(text, replyToMsgId, replyToUid, replyToName, replyToType) }
                    },
                    onCancelReply = { chatViewModel.setReplyingTo(null) },
                    onReply = { msg -> chatViewModel.setReplyingTo(msg) },
                    onForward = { sourceMsg ->
                        appState.navigateTo(NavDestination.Forward(sourceMsg))
                    },
                    onOpenGroupDetail = { appState.navigateTo(NavDestination.GroupDetail(dest.chatId, dest.chatType)) },
                    onUserProfileClick = {
                        // A chat opened from the list has no otherUid: the peer is whoever else wrote in it.
                        (dest.otherUid ?: chatViewModel.state.value.messages.firstOrNull { it.senderUid != appState.uid }?.senderUid)
                            ?.let { appState.navigateTo(NavDestination.UserProfile(it, dest)) }
                    },
                    onSearchInChat = { appState.navigateTo(NavDestination.SearchMessages(dest.chatId, dest.chatName)) },
                    onRecall = { msg -> scope.launch { chatViewModel.recallMessage(msg) } },
                    imageBaseUrl = appState.imageBaseUrl,
                    draft = chatDraft,
                    onDraftChange = { text -> scope.launch { conversationVm.updateDraft(dest.chatId, dest.chatType, text) } },
                    onSendTyping = { userContext.sendTyping(dest.chatId, dest.chatType) },
                    onStartEdit = { msg -> chatViewModel.setEditingMessage(msg) },
                    onSaveEdit = { newText -> scope.launch { chatViewModel.editMessage(newText) } },
                    onCancelEdit = { chatViewModel.setEditingMessage(null) },
                    onStartRecording = { chatViewModel.startRecording() },
                    onStopAndSendRecording = { chatViewModel.stopAndSendRecording() },
                    onCancelRecording = { chatViewModel.cancelRecording() },
                    onClearScrollTarget = { chatViewModel.clearScrollToSeq() },
                    onDeleteMessage = { msgNo -> scope.launch { chatViewModel.deleteMessage(msgNo) } },
                    onDismissError = { chatViewModel.clearError() },
                    voicePlayer = voicePlayer,
                    onRetrySend = { clientMsgNo -> scope.launch { retrySend(chatViewModel, clientMsgNo) } },
                    onDownloadFile = { msg -> scope.launch { downloadFile(chatViewModel, msg) } },
                )
            }

            is NavDestination.SearchUsers -> {
                // Back here always pops exactly one entry.
                SearchUsersScreen(
                    contactsViewModel = contactsVm,
                    onUserProfileClick = { uid -> appState.navigateTo(NavDestination.UserProfile(uid)) },
                    onBack = { appState.navigateBack(popCount = 1) },
                    onOpenChat = { uid -> scope.launch { contactsVm.onOpenChat(uid) } },
                )
            }

            is NavDestination.SearchMessages -> {
                // The search view model lives only while this destination is shown and starts
                // fresh on each visit.
                val searchVm = remember { SearchViewModel(userContext) }
                // onJumpToMessage turns the numeric chat type code into a ChatType and opens the
                // chat with scrollToSeq set to the found message's serverSeq.
                SearchMessagesScreen(
                    viewModel = searchVm,
                    chatId = dest.chatId,
                    chatName = dest.chatName,
                    onBack = { appState.navigateBack() },
                    onJumpToMessage = { chatId, chatTypeCode, chatName, serverSeq ->
                        val chatType = ChatType.fromCode(chatTypeCode)
                        appState.navigateTo(NavDestination.Chat(chatId, chatType, chatName, scrollToSeq = serverSeq))
                    },
                )
            }

            is NavDestination.UserProfile -> {
                // Back goes forward to dest.backTo, which the chat screen sets to itself, or to
                // Main on tab 1 when backTo is null. This is not a pop of the navigation stack.
                UserProfileScreen(
                    uid = dest.uid,
                    userRepo = appState.userRepo,
                    contactRepo = appState.contactRepo,
                    myUid = appState.uid,
                    onBack = { appState.navigateTo(dest.backTo ?: NavDestination.Main(1)) },
                    onOpenChat = { chatId, chatType, chatName ->
                        scope.launch { appState.openChat(dest, chatId, chatType, chatName) }
                    },
                    onAddFriend = { uid ->
                        scope.launch {
                            // Adding a friend reuses the contacts search flow in order: enter the
                            // page, set the query to the uid, run the search, then add whatever
                            // user it found. If the search finds no user, nothing is added.
                            contactsVm.onPageEnter()
                            contactsVm.searchUserQuery = uid
                            contactsVm.onSearchUser()
                            contactsVm.contactsState.value.searchedUser?.let { contactsVm.addFriend(it) }
                        }
                    },
                    onSetRemark = { uid -> scope.launch { appState.setRemark(contactsVm, uid) } },
                    onUpdateRemark = { uid, remark -> scope.launch { contactsVm.updateRemark(uid, remark) } },
                    onBlockUser = { uid -> scope.launch { appState.blockUser(uid) } },
                    onUnblockUser = { uid -> scope.launch { appState.unblockUser(uid) } },
                )
            }

            is NavDestination.FriendApplies -> {
                // Accepting an application only launches the view model call, and back pops one
                // entry.
                FriendAppliesScreen(
                    contactsViewModel = contactsVm,
                    onBack = { appState.navigateBack(popCount = 1) },
                    onAcceptApply = { logId -> scope.launch { contactsVm.acceptApply(logId) } },
                )
            }

            is NavDestination.CreateGroup -> {
                // A newly created group opens its chat with an empty name.
                com.calvalix.tk.ui.screen.CreateGroupScreen(
                    contactsViewModel = contactsVm,
                    channelRepo = appState.channelRepo,
                    onBack = { appState.navigateBack() },
                    onGroupCreated = { chatId ->
                        appState.navigateTo(NavDestination.Chat(chatId, ChatType.GROUP, ""))
                    },
                )
            }

            is NavDestination.GroupDetail -> {
                // Members, invite and link screens are pushed on top of this one, while leave and
                // dissolve pop back past it.
                GroupDetailScreen(
                    chatId = dest.chatId,
                    chatType = dest.chatType,
                    channelRepo = appState.channelRepo,
                    myUid = appState.uid,
                    onBack = { appState.navigateBack() },
                    onOpenGroupMembers = { appState.navigateTo(NavDestination.GroupMembers(dest.chatId)) },
                    onOpenInviteMembers = { appState.navigateTo(NavDestination.InviteMembers(dest.chatId)) },
                    onOpenInviteLinks = { appState.navigateTo(NavDestination.InviteLinks(dest.chatId)) },
                    onLeaveGroup = {
                        scope.launch {
                            // The list is reloaded before two entries are popped. In this file
                            // GroupDetail is only opened from Chat, so the pop goes past that
                            // chat. A failure is only logged and the screen stays.
                            try {
                                appState.channelRepo.leaveGroup(dest.chatId)
                                conversationVm.loadConversations()
                                appState.navigateBack(popCount = 2)
                            } catch (e: Exception) {
                                AppLog.e("App", "leaveGroup failed", e)
                            }
                        }
                    },
                    onDissolveGroup = {
                        scope.launch {
                            try {
                                // Same order as leaving: dissolve, reload the conversation list,
                                // then pop two entries. A failure is only logged.
                                appState.channelRepo.dissolveGroup(dest.chatId)
                                conversationVm.loadConversations()
                                appState.navigateBack(popCount = 2)
                            } catch (e: Exception) {
                                AppLog.e("App", "dissolveGroup failed", e)
                            }
                        }
                    },
                    imageBaseUrl = appState.imageBaseUrl,
                    fileRepo = appState.fileRepo,
                )
            }

            is NavDestination.GroupMembers -> {
                com.calvalix.tk.ui.screen.GroupMembersScreen(
                    chatId = dest.chatId,
                    channelRepo = appState.channelRepo,
                    myUid = appState.uid,
                    onBack = { appState.navigateBack() },
                    imageBaseUrl = appState.imageBaseUrl,
                )
            }

            is NavDestination.InviteMembers -> {
                // Back opens a new GroupDetail with chat type GROUP instead of popping an entry.
                InviteMembersScreen(
                    chatId = dest.chatId,
                    contactsViewModel = contactsVm,
                    channelRepo = appState.channelRepo,
                    onBack = { appState.navigateTo(NavDestination.GroupDetail(dest.chatId, ChatType.GROUP)) },
                )
            }

            is NavDestination.InviteLinks -> {
                // As with inviting members, back opens GroupDetail with chat type GROUP rather
                // than popping.
                InviteLinksScreen(
                    chatId = dest.chatId,
                    channelRepo = appState.channelRepo,
                    onBack = { appState.navigateTo(NavDestination.GroupDetail(dest.chatId, ChatType.GROUP)) },
                )
            }

            is NavDestination.JoinByLink -> {
                // Each token starts the screen in the joining state. Exactly one of the success
                // text or the error is set when the request ends.
                val successText = remember(dest.token) { mutableStateOf<String?>(null) }
                val isJoining = remember(dest.token) { mutableStateOf(true) }
                val joinError = remember(dest.token) { mutableStateOf("") }

                // Keyed on the token, so the join request runs once per token. On failure the
                // exception message is shown, or a fixed fallback text when that message is null.
                LaunchedEffect(dest.token) {
                    try {
                        val result = appState.channelRepo.useInviteLink(dest.token)
                        successText.value = "成功加入群聊"
                        isJoining.value = false
                        // The success text stays visible for 1500 ms. Leaving the screen during
                        // this wait cancels the effect, so the pop and the chat navigation below
                        // do not run.
                        kotlinx.coroutines.delay(1500)
                        appState.navigateBack() // the chat takes this screen's place
                        appState.navigateTo(
                            NavDestination.Chat(chatId = result.chatId, chatType = ChatType.GROUP,
                                chatName = result.chatName)
                        )
                    } catch (e: Exception) {
                        joinError.value = e.message ?: "加入群聊失败"
                        isJoining.value = false
                    }
                }

                androidx.compose.material3.Scaffold(
                    topBar = {
                        androidx.compose.material3.TopAppBar(
                            title = { Text("加入群聊") },
                            navigationIcon = {
                                androidx.compose.material3.IconButton(onClick = { appState.navigateBack() }) {
                                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
                                }
                            },
                        )
                    },
                ) { padding ->
                    androidx.compose.foundation.layout.Box(
                        modifier = Modifier.fillMaxSize().padding(padding),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The order decides what is shown: the spinner while joining, then the
                        // error when it is non-empty, then the success text.
                        when {
                            isJoining.value -> {
                                androidx.compose.material3.CircularProgressIndicator()
                            }
                            joinError.value.isNotEmpty() -> {
                                Text(joinError.value, color = androidx.compose.material3.MaterialTheme.colorScheme.error)
                            }
                            successText.value != null -> {
                                // The branch is only reached after the null check above, which
                                // guarantees the value here.
                                Text(successText.value!!, style = androidx.compose.material3.MaterialTheme.typography.titleMedium)
                            }
                        }
                    }
                }
            }

            is NavDestination.EditProfile -> {
                // Both back and a finished update pop two entries, and an updated user is pushed
                // into appState.
                EditProfileScreen(
                    currentUser = appState.currentUser,
                    userRepo = appState.userRepo,
                    fileRepo = appState.fileRepo,
                    imageBaseUrl = appState.imageBaseUrl,
                    onBack = { appState.navigateBack(popCount = 2) },
                    onUserUpdated = { updated -> appState.updateCurrentUser(updated) },
                )
            }

            is NavDestination.ChangePassword -> {
                // Back and success both pop two entries, so a changed password leaves the screen
                // the same way as cancelling.
                ChangePasswordScreen(
                    userRepo = appState.userRepo,
                    onBack = { appState.navigateBack(popCount = 2) },
                    onSuccess = { appState.navigateBack(popCount = 2) },
                )
            }

            is NavDestination.Blacklist -> {
                // Back pops two entries, as on the other settings screens.
                com.calvalix.tk.ui.screen.BlacklistScreen(
                    contactRepo = appState.contactRepo,
                    onBack = { appState.navigateBack(popCount = 2) },
                )
            }

            is NavDestination.Forward -> {
                // Holds the last forward error for the snackbar below and is null when nothing
                // should be shown.
                val forwardSnackbarMsg = remember { mutableStateOf<String?>(null) }
                ForwardScreen(
                    conversationViewModel = conversationVm,
                    contactsViewModel = contactsVm,
                    onForward = { targetChannelId, chatTypeCode ->
                        scope.launch {
                            try {
                                val chatType = ChatType.fromCode(chatTypeCode)
                                // The original payload is sent unchanged to the chosen target. On
                                // success nothing is shown and the screen stays open, so further
                                // targets can be picked.
                                userContext.sendMessage(targetChannelId, chatType, dest.payload)
                            } catch (e: Exception) {
                                forwardSnackbarMsg.value = e.message ?: "转发失败"
                            }
                        }
                    },
                    onBack = { appState.navigateBack() },
                )
                // The snackbar is drawn after ForwardScreen and shows until OK clears the message.
                forwardSnackbarMsg.value?.let { msg ->
                    androidx.compose.material3.Snackbar(
                        modifier = Modifier.padding(16.dp),
                        action = {
                            androidx.compose.material3.TextButton(onClick = { forwardSnackbarMsg.value = null }) { Text("OK") }
                        },
                    ) { Text(msg) }
                }
            }

            is NavDestination.Me -> {
            }

            is NavDestination.DeviceManagement -> {
                // The list starts empty and isLoading starts true, so the spinner appears before
                // the first load completes.
                val devices = remember { mutableStateOf<List<DeviceDto>>(emptyList()) }
                val isLoading = remember { mutableStateOf(true) }

                // Keyed on Unit, so the device list loads once each time this destination is
                // entered.
                LaunchedEffect(Unit) {
                    loadDevices(userContext, isLoading, devices)
                }

                com.calvalix.tk.ui.screen.DeviceManagementScreen(
                    devices = devices.value,
                    currentDeviceId = UserContext.DEVICE_ID,
                    isLoading = isLoading.value,
                    onRevoke = { deviceId ->
                        scope.launch {
                            try {
                                // A failed revoke is only logged, and the list is reloaded either
                                // way so the screen shows the server's current state.
                                userContext.revokeDevice(deviceId)
                            } catch (e: Exception) {
                                AppLog.e("App", "revokeDevice failed", e)
                            }
                            loadDevices(userContext, isLoading, devices)
                        }
                    },
                    onRefresh = { scope.launch { loadDevices(userContext, isLoading, devices) } },
                    onBack = { appState.navigateBack(popCount = 2) },
                )
            }

        }
    }
    }
}

/**
 * Shows loading, replaces the device list with the server's answer, and always clears loading in
 * finally. On failure the error is logged and the previous list stays as it was.
 */
internal suspend fun loadDevices(
    userContext: UserContext,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    devices: androidx.compose.runtime.MutableState<List<DeviceDto>>,
) {
    isLoading.value = true
    try {
        devices.value = userContext.getDevices()
    } catch (e: Exception) {
        AppLog.e("App", "loadDevices failed", e)
    } finally {
        isLoading.value = false
    }
}

/*
 * Backs the contacts screens. It loads friends, incoming requests and the blacklist into one state
 * flow, runs user searches, sends and accepts requests, and opens personal chats. Actions that
 * change friends reload the lists afterwards through loadFriends, which a mutex keeps to one run
 * at a time. Most failures are written into the state's error, but applyFriend and deleteFriend
 * throw to their caller. Opening a chat doesn't navigate by itself; it emits a destination on a
 * shared flow for the screen to follow.
 */
package com.calvalix.tk.viewmodel

import com.calvalix.tk.client.UserContext
import com.calvalix.tk.dto.FriendApplyDto
import com.calvalix.tk.dto.FriendDto
import com.calvalix.tk.dto.UserDto
import com.calvalix.tk.navigation.NavDestination
import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.repository.ChannelRepository
import com.calvalix.tk.repository.ContactRepository
import com.calvalix.tk.repository.UserRepository
import com.calvalix.tk.util.AppLog
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** searchDone: a search ran and searchedUser is its answer (null = no such user). */
data class ContactsState(
    val friends: List<FriendDto> = emptyList(),
    val applies: List<FriendApplyDto> = emptyList(),
    val blacklist: List<UserDto> = emptyList(),
    val searchedUser: UserDto? = null,
    val searchDone: Boolean = false,
    val isLoading: Boolean = false,
    val error: String? = null,
)

/** Friends, friend requests, user search and the personal chat with a friend. */
class ContactsViewModel(private val userContext: UserContext) {
    private val contactRepo = ContactRepository(userContext)
    private val userRepo = UserRepository(userContext)
    private val channelRepo = ChannelRepository(userContext)

    private val _contactsState = MutableStateFlow(ContactsState())
    val contactsState: StateFlow<ContactsState> = _contactsState

    /** Chats to open, emitted by onOpenChat; the screen that called it navigates. */
    private val _openChat = MutableSharedFlow<NavDestination.Chat>(extraBufferCapacity = 1)
    val openChat: SharedFlow<NavDestination.Chat> = _openChat

    /**
     * The search field is bound to this. onSearchUser reads it, and onPageEnter clears it.
     */
    var searchUserQuery: String = ""

    /** One load at a time, so the load started last is the one written last. */
    private val loadLock = Mutex()

    /** Friends, the requests sent to this user and the blacklist; a failure lands in error. */
    suspend fun loadFriends() = loadLock.withLock {
        // The loading flag is set before the requests. A failure keeps the previous lists and only
        // replaces the error.
        _contactsState.update { it.copy(isLoading = true) }
        try {
            // The three requests run one after another. If any of them throws, none of the results
            // are written.
            val friends = contactRepo.getFriends()
            val applies = contactRepo.getApplies()
            val blacklist = contactRepo.getBlacklist()
            _contactsState.update {
                it.copy(friends = friends, applies = applies, blacklist = blacklist, isLoading = false, error = null)
            }
        } catch (e: Exception) {
            AppLog.e("Contacts", "loadFriends failed", e)
            _contactsState.update { it.copy(isLoading = false, error = e.message) }
        }
    }

    /** A fresh user search. */
    fun onPageEnter() {
        // The previous result and error are cleared, so the page opens with no answer shown.
        searchUserQuery = ""
        _contactsState.update { it.copy(searchedUser = null, searchDone = false, error = null) }
    }

    /** Looks searchUserQuery up as an account or a uid. */
    suspend fun onSearchUser() {
        val query = searchUserQuery.trim()
        // A blank query does nothing and leaves the previous result in place.
        if (query.isEmpty()) return
        try {
            val user = userRepo.searchUser(query)
            // searchDone with a null user means the search ran and found nobody.
            _contactsState.update { it.copy(searchedUser = user, searchDone = true, error = null) }
        } catch (e: Exception) {
            // A failed search also sets searchDone with no user, and the failure text goes into
            // error.
            _contactsState.update { it.copy(searchedUser = null, searchDone = true, error = e.message) }
        }
    }

    suspend fun addFriend(user: UserDto) {
        try {
            // What applyFriend throws is turned into the state's error. The friend list isn't
            // reloaded here.
            applyFriend(user.uid)
        } catch (e: Exception) {
            _contactsState.update { it.copy(error = e.message) }
        }
    }

    /** Sends a friend request; a refusal is thrown. */
    suspend fun applyFriend(uid: String) {
        contactRepo.applyFriend(uid)
    }

    suspend fun acceptApply(logId: String) {
        try {
            contactRepo.acceptApply(logId)
            // The reload sits inside the try, so it runs only when the accept succeeded.
            // loadFriends handles its own failures.
            loadFriends()
        } catch (e: Exception) {
            _contactsState.update { it.copy(error = e.message) }
        }
    }

    /** A refusal is thrown. */
    suspend fun deleteFriend(uid: String) {
        contactRepo.deleteFriend(uid)
        // The reload runs only when the delete didn't throw.
        loadFriends()
    }

    suspend fun updateRemark(uid: String, remark: String) {
        try {
            contactRepo.updateRemark(uid, remark)
            loadFriends()
        } catch (e: Exception) {
            _contactsState.update { it.copy(error = e.message) }
        }
    }

    /** Makes sure the personal chat with uid exists and emits it on openChat. */
    suspend fun onOpenChat(uid: String) {
        try {
            val chat = channelRepo.ensurePersonalChannel(uid)
            val state = _contactsState.value
            // The name falls back from the channel's own name to the friend's display name, then
            // to the searched user's name, and finally to an empty string.
            val name = chat.name.ifEmpty {
                state.friends.find { it.uid == uid }?.displayName ?: state.searchedUser?.name.orEmpty()
            }
            // The flow has one buffer slot, so emit doesn't wait while the collector is busy with
            // an earlier chat. With no collector at all the destination is dropped.
            _openChat.emit(NavDestination.Chat(chat.chatId, ChatType.fromCode(chat.chatType), name, otherUid = uid))
        } catch (e: Exception) {
            _contactsState.update { it.copy(error = e.message) }
        }
    }
}

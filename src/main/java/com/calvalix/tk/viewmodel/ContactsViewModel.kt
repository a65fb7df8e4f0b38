package com.calvalix.tk.viewmodel

import com.calvalix.tk.client.UserContext
import com.calvalix.tk.dto.FriendApplyDto
import com.calvalix.tk.dto.FriendDto
import com.calvalix.tk.dto.UserDto
import com.calvalix.tk.navigation.NavDestination
import com.calvalix.tk.repository.ContactRepository
import com.calvalix.tk.repository.UserRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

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

    private val _contactsState = MutableStateFlow(ContactsState())
    val contactsState: StateFlow<ContactsState> = _contactsState

    /** Chats to open, emitted by onOpenChat; the screen that called it navigates. */
    private val _openChat = MutableSharedFlow<NavDestination.Chat>(extraBufferCapacity = 1)
    val openChat: SharedFlow<NavDestination.Chat> = _openChat

    var searchUserQuery: String = ""

    suspend fun loadFriends(): Unit = TODO()

    fun onPageEnter(): Unit = TODO()

    suspend fun onSearchUser(): Unit = TODO()

    suspend fun addFriend(user: UserDto): Unit = TODO()

    suspend fun applyFriend(uid: String): Unit = TODO()

    suspend fun acceptApply(logId: String): Unit = TODO()

    suspend fun deleteFriend(uid: String): Unit = TODO()

    suspend fun updateRemark(uid: String, remark: String): Unit = TODO()

    suspend fun onOpenChat(uid: String): Unit = TODO()
}

/*
 * A closed set of screens, each carrying the arguments it opens with, so a when over
 * NavDestination can cover every case without an else. Data objects stand for screens that take no
 * arguments.
 */
package com.calvalix.tk.navigation

import com.calvalix.tk.protocol.ChatType
import com.calvalix.tk.protocol.payload.MessageBody

/** Every screen the app can show, with what it opens on. */
sealed class NavDestination {
    data object Login : NavDestination()
    data object Register : NavDestination()
    /**
     * Index of the tab shown first; 0 when none is given.
     */
    data class Main(val initialTab: Int = 0) : NavDestination()
    data object Me : NavDestination()

    /** readSeq: this user's read position; otherUid: the peer of a personal chat; scrollToSeq: a message to open at. */
    data class Chat(
        val chatId: String,
        val chatType: ChatType,
        val chatName: String,
        val readSeq: Long = 0,
        val otherUid: String? = null,
        val scrollToSeq: Long? = null,
    ) : NavDestination()

    /**
     * Carries the message body to forward itself, not an id.
     */
    data class Forward(val payload: MessageBody) : NavDestination()
    data class SearchMessages(val chatId: String? = null, val chatName: String? = null) : NavDestination()
    data object SearchUsers : NavDestination()
    /**
     * backTo holds the screen to return to; null when none is given.
     */
    data class UserProfile(val uid: String, val backTo: NavDestination? = null) : NavDestination()
    data object FriendApplies : NavDestination()
    data object CreateGroup : NavDestination()
    data class GroupDetail(val chatId: String, val chatType: ChatType) : NavDestination()
    data class GroupMembers(val chatId: String) : NavDestination()
    data class InviteMembers(val chatId: String) : NavDestination()
    data class InviteLinks(val chatId: String) : NavDestination()
    data class JoinByLink(val token: String) : NavDestination()
    data object EditProfile : NavDestination()
    data object ChangePassword : NavDestination()
    data object Blacklist : NavDestination()
    data object DeviceManagement : NavDestination()
}

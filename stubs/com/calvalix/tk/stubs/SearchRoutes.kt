// Server stand-in (not the real server): the HTTP routes of the search jobs.
package com.calvalix.tk.stubs

import com.calvalix.tk.dto.MessageSearchResult
import com.calvalix.tk.protocol.payload.ReplyBody
import com.calvalix.tk.protocol.payload.TextBody

fun registerSearchRoutes(http: Http, store: Store) {
    /** Text messages containing q in the chats the caller is a member of (or in chatId only), newest first, paged. */
    http.route("GET", "/api/search/messages") {
        val q = query["q"].orEmpty().trim()
        if (q.isEmpty()) return@route reply(emptyList<MessageSearchResult>())
        val chats = query["chatId"]?.takeIf { it.isNotEmpty() }?.let { listOf(store.channel(it)) } ?: store.channels.values.toList()
        val hits = chats.filter { uid in it.members }.flatMap { ch ->
            ch.messages.mapNotNull { m ->
                val text = when (val b = m.body) { is TextBody -> b.text; is ReplyBody -> b.text; else -> null }
                if (text == null || !text.contains(q, ignoreCase = true)) null
                else MessageSearchResult(
                    ch.chatId, ch.chatType.code, groupsChannelName(store, ch, uid), m.serverSeq,
                    m.senderUid, store.accounts[m.senderUid]?.name ?: "", text, m.timestamp,
                )
            }
        }.sortedWith(compareByDescending<MessageSearchResult> { it.time }.thenByDescending { it.seq }.thenBy { it.chatId })
        val offset = query["offset"]?.toIntOrNull() ?: 0
        val limit = query["limit"]?.toIntOrNull() ?: 20
        reply(hits.drop(offset).take(limit))
    }
}

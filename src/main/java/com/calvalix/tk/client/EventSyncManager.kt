/*
 * Applies incremental sync events to the local cache and records the ID of the last event that was
 * handled. onSyncEvent turns the numeric type code into a SyncEventType and runs processEvent on
 * Dispatchers.Default. Only after that returns without throwing does it write the event ID into
 * LocalCache, the same value getLastEventId reads back. processEvent decodes the payload for each
 * type and upserts a user row for user, contact and member events.
 */
package com.calvalix.tk.client

import com.calvalix.tk.database.LocalCache
import com.calvalix.tk.protocol.payload.ContactAddEvent
import com.calvalix.tk.protocol.payload.MemberAddEvent
import com.calvalix.tk.protocol.payload.SyncEventType
import com.calvalix.tk.protocol.payload.UserUpdateEvent
import com.calvalix.tk.util.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 增量事件同步管理器。
 *
 * 将收到的增量事件应用到本地缓存，并记录 lastEventId。
 */
class EventSyncManager(private val ctx: UserContext) {

    /**
     * Read from ctx on every access rather than captured once, so it always uses whatever
     * localCache the context returns at that moment.
     */
    private val localCache: LocalCache get() = ctx.localCache

    /** 获取当前最后事件 ID */
    fun getLastEventId(): Long = localCache.getLastEventId()

    /**
     * 处理一个增量同步事件。
     *
     * @param eventId   事件 ID
     * @param eventType 事件类型码（SyncEventType.code）
     * @param payload   事件负载
     */
    suspend fun onSyncEvent(eventId: Long, eventType: Int, payload: ByteArray) {
        // Unknown codes return here before any processing, so the stored last event ID stays where
        // it was.
        val type = SyncEventType.fromCode(eventType)
        if (type == null) {
            AppLog.w("EventSync", "Unknown event type: $eventType")
            return
        }

        try {
            // withContext suspends until the work finishes and rethrows its exception at this
            // point, which lets the catch below see decode or cache failures.
            withContext(Dispatchers.Default) {
                processEvent(type, payload)
            }
            // 只有事件处理成功后才推进 lastEventId
            if (eventId > 0) {
                // IDs of zero or less are still processed but never stored; for example, eventId 0
                // leaves the previous value in place.
                localCache.setLastEventId(eventId)
            }
        } catch (e: Exception) {
            // The error is logged and swallowed, so the caller goes on to the next event.
            AppLog.e("EventSync", "Failed to process event $type (id=$eventId)", e)
            // 事件处理失败时不推进 lastEventId
        }
    }

    private fun processEvent(type: SyncEventType, payload: ByteArray) {
        when (type) {
            SyncEventType.USER_UPDATE -> {
                val event = UserUpdateEvent.decode(payload)
                // The event's updatedAt is passed through here, while CONTACT_ADD and MEMBER_ADD
                // below pass 0 for that argument.
                localCache.upsertUser(event.uid, event.name, event.avatarUrl, event.updatedAt)
                AppLog.d("EventSync", "USER_UPDATE: uid=${event.uid} name=${event.name}")
            }
            SyncEventType.CONTACT_ADD -> {
                val event = ContactAddEvent.decode(payload)
                localCache.upsertUser(event.uid, event.name, event.avatarUrl, 0)
                AppLog.d("EventSync", "CONTACT_ADD: uid=${event.uid} name=${event.name}")
            }
            // Branches that only log still return normally, so onSyncEvent advances the last event
            // ID for them too.
            SyncEventType.CONTACT_REMOVE -> {
                // TODO: 联系人删除事件
                AppLog.d("EventSync", "CONTACT_REMOVE: (not yet implemented)")
            }
            SyncEventType.CONTACT_APPLY -> {
                // TODO: 联系人申请事件
                AppLog.d("EventSync", "CONTACT_APPLY: (not yet implemented)")
            }
            SyncEventType.CHAT_CREATE -> {
                // TODO: 会话创建事件
                AppLog.d("EventSync", "CHAT_CREATE: (not yet implemented)")
            }
            SyncEventType.CHAT_UPDATE -> {
                // TODO: 会话更新事件
                AppLog.d("EventSync", "CHAT_UPDATE: (not yet implemented)")
            }
            SyncEventType.CHAT_DELETE -> {
                // TODO: 会话删除事件
                AppLog.d("EventSync", "CHAT_DELETE: (not yet implemented)")
            }
            SyncEventType.MEMBER_ADD -> {
                val event = MemberAddEvent.decode(payload)
                localCache.upsertUser(event.uid, event.name, event.avatarUrl, 0)
                // chatId is only logged; the cache receives just the member's user profile.
                AppLog.d("EventSync", "MEMBER_ADD: chatId=${event.chatId} uid=${event.uid} name=${event.name}")
            }
            SyncEventType.MEMBER_REMOVE -> {
                AppLog.d("EventSync", "MEMBER_REMOVE: (not yet implemented)")
            }
            SyncEventType.MEMBER_UPDATE -> {
                AppLog.d("EventSync", "MEMBER_UPDATE: (not yet implemented)")
            }
            SyncEventType.CONVERSATION_UPDATE -> {
                AppLog.d("EventSync", "CONVERSATION_UPDATE: (not yet implemented)")
            }
            SyncEventType.CONVERSATION_DELETE -> {
                AppLog.d("EventSync", "CONVERSATION_DELETE: (not yet implemented)")
            }
        }
    }
}

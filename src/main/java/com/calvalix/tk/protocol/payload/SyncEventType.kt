/*
 * Lists the sync event kinds with their wire codes. fromCode looks a code up in a map built once
 * from the entries.
 */
package com.calvalix.tk.protocol.payload

enum class SyncEventType(val code: Int) {
    USER_UPDATE(1),
    CONTACT_ADD(2),
    CONTACT_REMOVE(3),
    CONTACT_APPLY(4),
    CHAT_CREATE(5),
    CHAT_UPDATE(6),
    CHAT_DELETE(7),
    MEMBER_ADD(8),
    MEMBER_REMOVE(9),
    MEMBER_UPDATE(10),
    CONVERSATION_UPDATE(11),
    CONVERSATION_DELETE(12);

    companion object {
        private val map = entries.associateBy { it.code }
        /**
         * Returns null for any code that no entry has, such as 0 or 13.
         */
        fun fromCode(code: Int): SyncEventType? = map[code]
    }
}

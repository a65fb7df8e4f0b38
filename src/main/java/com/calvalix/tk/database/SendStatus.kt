/*
 * Maps integer codes to send states.
 */
package com.calvalix.tk.database

enum class SendStatus(val code: Int) {
    SENDING(0),
    SENT(1),
    FAILED(2),
    ;

    companion object {
        /**
         * Any unmatched code falls back to SENT.
         */
        fun fromCode(code: Int): SendStatus = entries.find { it.code == code } ?: SENT
    }
}

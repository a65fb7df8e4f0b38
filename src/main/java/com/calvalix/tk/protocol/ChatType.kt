/*
 * Maps chat kinds to their wire codes and reads any unknown code as personal.
 */
package com.calvalix.tk.protocol

enum class ChatType(val code: Int) {
    PERSONAL(1),
    GROUP(2),
    ;

    companion object {
        /** Unknown codes are taken as a personal chat. */
        fun fromCode(code: Int): ChatType = entries.find { it.code == code } ?: PERSONAL

        fun fromCode(code: Byte): ChatType = fromCode(code.toInt())
    }
}

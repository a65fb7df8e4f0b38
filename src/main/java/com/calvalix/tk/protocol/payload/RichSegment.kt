/*
 * One run of rich text: a type byte, optional text and link.
 */
package com.calvalix.tk.protocol.payload

data class RichSegment(
    val type: Byte,
    val text: String?,
    val href: String?
)

/*
 * Holds a button label, byte action code and optional value.
 */
package com.calvalix.tk.protocol.payload

data class InteractiveButton(
    val label: String,
    val action: Byte,
    val value: String?,

    )

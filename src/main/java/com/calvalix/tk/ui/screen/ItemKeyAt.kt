/*
 * Maps a list position to its item's key; an out-of-range position fails on lookup.
 */
package com.calvalix.tk.ui.screen

/** Index-to-key adapter for LazyListScope.items(). */
private class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = key(items[idx])
}

/*
 * Maps an index to its item, then to that item's key.
 */
package com.calvalix.tk.ui.screen

private class ItemKeyFunction(private val key: (Any?) -> Any, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}

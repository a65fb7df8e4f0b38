/*
 * Adapts an item-based contentType lambda to index lookup through items[index].
 */
package com.calvalix.tk.ui.screen

private class ItemContentTypeFunction(private val contentType: (Any?) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

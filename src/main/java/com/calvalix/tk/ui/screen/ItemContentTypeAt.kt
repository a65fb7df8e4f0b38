/*
 * Maps list positions to each item's content type by indexing the captured list.
 */
package com.calvalix.tk.ui.screen

/** Index-to-contentType adapter for LazyListScope.items(). */
private class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * An out-of-range idx fails at items[idx] before contentType is called.
     */
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}

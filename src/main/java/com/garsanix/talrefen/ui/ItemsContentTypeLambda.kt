/*
 * Adapts a per-item content-type function into an index-based lookup over items.
 */
package com.garsanix.talrefen.ui

class ItemsContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

package com.garsanix.talrefen.ui

/*
 * Default content type lambda of LazyListScope.items that yields null for every element.
 */
object NullContentTypeLambda : (Any?) -> Void? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(item: Any?): Void? = null
}

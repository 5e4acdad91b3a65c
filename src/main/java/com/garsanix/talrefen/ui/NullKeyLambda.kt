package com.garsanix.talrefen.ui

/*
 * Default lambda of LazyListScope.items that yields null for every element.
 */
object NullKeyLambda : (Any?) -> Void? {
    /**
     * Returning null makes the lazy list key items by position.
     */
    override fun invoke(i: Any?): Void? = null
}

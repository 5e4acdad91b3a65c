/*
 * Maps a list index to key(index, item); an out-of-range index throws before key runs.
 */
package com.garsanix.talrefen.player

class ChannelsPanelItemKeyLambda(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}

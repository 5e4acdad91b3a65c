package com.garsanix.talrefen.player

/**
 * Checks the same index range as the key lookup, so both fail alike on a bad index.
 */
class ChannelsPanelContentTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Every item has a null content type; the lookup still checks the index bounds.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

/*
 * Binds one MediaItem to a selection callback so it can run later with no arguments.
 */
package com.garsanix.talrefen.player

import com.garsanix.talrefen.data.MediaItem

internal class ChannelsPanelSelectAction(private val onSelect: (MediaItem) -> Unit, private val item: MediaItem) :
    () -> Unit {
    override fun invoke() {
       this.onSelect(this.item)
    }
}

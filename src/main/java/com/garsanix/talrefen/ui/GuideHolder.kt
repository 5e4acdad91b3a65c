package com.garsanix.talrefen.ui

import com.garsanix.talrefen.data.MediaItem

/** Titre et chaînes du guide TV en cours. */
object GuideHolder {
    /**
     * Process-wide shared state that stays until overwritten; it starts empty.
     */
    var title: String = ""
    var channels: List<MediaItem> = emptyList()
}

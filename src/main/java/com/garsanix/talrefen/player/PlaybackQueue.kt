package com.garsanix.talrefen.player

import com.garsanix.talrefen.data.MediaItem

/**
 * Shared channel list for playback.
 */
object PlaybackQueue {
    /**
     * Volatile, so a list assigned on one thread is visible to other threads.
     */
    @Volatile
    var channels: List<MediaItem> = emptyList()
}

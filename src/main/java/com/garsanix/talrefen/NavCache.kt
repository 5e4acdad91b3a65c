package com.garsanix.talrefen

import android.net.Uri
import com.garsanix.talrefen.data.MediaItem
import java.util.concurrent.ConcurrentHashMap

/**
 * Cache des MediaItem transmis entre écrans de navigation (planification,
 * détail de série). La route ne porte que la clé encodée de l'item.
 */
object NavCache {
    private val items = ConcurrentHashMap<String, MediaItem>()

    fun put(item: MediaItem): String {
        // Entries are never removed; a later put with the same id replaces the earlier item.
        items[item.id] = item
        return Uri.encode(item.id)
    }

    fun get(key: String?): MediaItem? = key?.let { items[it] }
}

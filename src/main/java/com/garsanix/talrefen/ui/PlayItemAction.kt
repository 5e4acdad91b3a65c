/*
 * A click callback that plays one media item wrapped as Playable.Item, passing along the live
 * search results.
 */
package com.garsanix.talrefen.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.garsanix.talrefen.data.MediaItem
import com.garsanix.talrefen.data.Playable
import com.garsanix.talrefen.playContent

class PlayItemAction(private val context: Context, private val item: MediaItem, private val results: MutableState<SearchResults>) :
    () -> Unit {
    override fun invoke() {
        // results.value is read only when the callback runs, so the live list is taken at click
        // time, not at construction.
        playContent(context, Playable.Item(item), results.value.live)
    }
}

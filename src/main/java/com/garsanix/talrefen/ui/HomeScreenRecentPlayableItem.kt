/*
 * Renders one recently played entry as a media card whose tap starts playback of that entry.
 */
package com.garsanix.talrefen.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.garsanix.talrefen.data.Playable
import com.garsanix.talrefen.data.imageUrl
import com.garsanix.talrefen.data.isLive
import com.garsanix.talrefen.data.subtitle
import com.garsanix.talrefen.data.title
import com.garsanix.talrefen.playContent

class HomeScreenRecentPlayableItem(private val context: Context) {
    @Composable
    operator fun invoke(playable: Playable) {
        // Keyed on both context and playable, so a slot reused for a different entry gets a fresh
        // callback instead of playing the previous one.
        val onPlay: () -> Unit = remember(context, playable) { { playContent(context, playable) } }
        MediaCard(playable.title, playable.subtitle, playable.imageUrl, playable.isLive, onPlay)
    }
}

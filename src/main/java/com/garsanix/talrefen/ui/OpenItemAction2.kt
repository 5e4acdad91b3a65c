package com.garsanix.talrefen.ui

import android.content.Context
import androidx.navigation.NavController
import com.garsanix.talrefen.data.MediaItem

class OpenItemAction2(private val item: MediaItem, private val nav: NavController, private val context: Context) :
    () -> Unit {
    override fun invoke() {
        // Identical to OpenItemAction except it uses OpenItemPlayHandler2 for playback.
        openItem(item, nav, OpenItemPlayHandler2(context))
    }
}

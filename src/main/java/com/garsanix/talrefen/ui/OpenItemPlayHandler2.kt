package com.garsanix.talrefen.ui

import android.content.Context
import com.garsanix.talrefen.data.Playable
import com.garsanix.talrefen.playContent

class OpenItemPlayHandler2(private val context: Context) : (Playable) -> Unit {
    override fun invoke(it: Playable) {
        // Same behaviour as OpenItemPlayHandler; calls playContent with no list.
        playContent(context, it)
    }
}

/*
 * Wraps playContent as a (Playable) -> Unit handler by capturing the Context it needs.
 */
package com.garsanix.talrefen.ui

import android.content.Context
import com.garsanix.talrefen.data.Playable
import com.garsanix.talrefen.playContent

class OpenItemPlayHandler(private val context: Context) : (Playable) -> Unit {
    override fun invoke(it: Playable) {
        playContent(context, it)
    }
}

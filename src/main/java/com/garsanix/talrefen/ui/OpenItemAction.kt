/*
 * A click callback that opens one media item through openItem, giving it a play handler bound to
 * the same context.
 */
package com.garsanix.talrefen.ui

import android.content.Context
import androidx.navigation.NavController
import com.garsanix.talrefen.data.MediaItem

class OpenItemAction(private val item: MediaItem, private val nav: NavController, private val context: Context) :
    () -> Unit {
    override fun invoke() {
        openItem(item, nav, OpenItemPlayHandler(context))
    }
}

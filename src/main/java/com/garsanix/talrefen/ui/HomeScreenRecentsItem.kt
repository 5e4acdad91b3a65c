/*
 * Builds the home row of recently watched entries from the shared recents state, limited to the
 * first fifteen, with each entry drawn by a recent-playable item.
 */
package com.garsanix.talrefen.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.garsanix.talrefen.data.Playable
import com.garsanix.talrefen.data.id
import com.garsanix.talrefen.i18n.tr

class HomeScreenRecentsItem(private val recents: State<List<Playable>>, private val context: Context) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Gives each entry its id as key; remember with no keys keeps one lambda for the item's
        // lifetime.
        val resolvePlayable: (Playable) -> String = remember { { it.id } }
        MediaRow(tr("Reprendre"), tr("Récemment regardés"), recents.value.take(15), resolvePlayable) { playable ->
            HomeScreenRecentPlayableItem(context)(playable)
        }
    }
}

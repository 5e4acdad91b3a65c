/*
 * Draws the hero card for the active playlist source as a lazy-list item.
 */
package com.garsanix.talrefen.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.garsanix.talrefen.data.PlaylistSource

class HomeScreenHeroItem(
    private val active: PlaylistSource,
    private val syncing: State<Set<String>>,
    private val errors: State<Map<String, String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading both State values here recomposes the card when syncing ids or errors change; a
        // source with no error entry passes null.
        HeroCard(active, active.id in syncing.value, errors.value[active.id])
    }
}

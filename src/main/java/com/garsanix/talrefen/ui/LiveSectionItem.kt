/*
 * Builds the live-channels section header for search results, showing the current live count and a
 * click action that switches the shared filter to live.
 */
package com.garsanix.talrefen.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garsanix.talrefen.i18n.tr

class LiveSectionItem(private val showAll: Boolean, private val filter: MutableState<SearchFilter>, private val results: MutableState<SearchResults>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // results.value is read inside the composable, so the count updates whenever the results
        // state changes.
        SectionHeader(tr("Chaînes"), results.value.live.size, showAll) { filter.value = SearchFilter.LIVE }
    }
}

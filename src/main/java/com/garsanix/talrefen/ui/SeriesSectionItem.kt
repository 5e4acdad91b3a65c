/*
 * Builds the series section header for search results, showing the current series count and a
 * click action that switches the shared filter to series.
 */
package com.garsanix.talrefen.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garsanix.talrefen.i18n.tr

class SeriesSectionItem(private val showAll: Boolean, private val filter: MutableState<SearchFilter>, private val results: MutableState<SearchResults>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // results.value is read inside the composable, so the count updates whenever the results
        // state changes.
        SectionHeader(tr("Séries"), results.value.series.size, showAll) { filter.value = SearchFilter.SERIES }
    }
}

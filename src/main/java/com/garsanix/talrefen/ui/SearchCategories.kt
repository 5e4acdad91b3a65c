/*
 * Builds category search results across every content type. The provider is asked for categories
 * only while the shared cache state is null, and the loaded map is stored there for later calls.
 * Each category is kept only if it is not the ALL entry, is not hidden for this source and type,
 * and its name matches the query. Each kept category is wrapped with its content type.
 */
package com.garsanix.talrefen.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garsanix.talrefen.data.CategoryPreferences
import com.garsanix.talrefen.data.ContentType
import com.garsanix.talrefen.data.IptvProvider
import com.garsanix.talrefen.data.MediaCategory
import com.garsanix.talrefen.data.PlaylistSource
import com.garsanix.talrefen.data.matchesSearch
import java.util.concurrent.CancellationException

/** Lazy-loads the categories for every content type (once), then filters them by name, skipping hidden ones. */
suspend fun searchCategories(
    categoryCache: MutableState<Map<ContentType, List<MediaCategory>>?>,
    provider: IptvProvider,
    query: String,
    source: PlaylistSource,
    allPrefs: State<Map<String, CategoryPreferences>>
): List<CategoryResult> {
    val cached = categoryCache.value
    val all = if (cached != null) {
        cached
    } else {
        val loaded = ContentType.entries.associateWith { type ->
            // A type whose categories fail to load counts as empty; cancellation still propagates
            try {
                provider.categories(type)
            } catch (e: CancellationException) {
                // Rethrown first because CancellationException is an Exception, so the generic
                // catch below would otherwise swallow it.
                throw e
            } catch (e: Exception) {
                emptyList()
            }
        }
        // Empty lists from failed loads are cached too, so those types are not fetched again until
        // the cache is reset to null.
        categoryCache.value = loaded
        loaded
    }
    return all.flatMap { (contentType, categories) ->
        categories
            .filter {
                // Hidden preferences are read at filter time, so changes apply even when
                // categories come from the cache.
                it.id != MediaCategory.ALL.id &&
                    it.id !in hiddenFor(source, allPrefs.value, contentType) &&
                    it.name.matchesSearch(query)
            }
            .map { CategoryResult(contentType, it) }
    }
}

/*
 * Provides a global search screen that queries the active library source for live channels,
 * movies, series and categories as the user types, then lists the matches in filterable sections.
 * The source list, active id and category preferences come from LibraryStore flows; the query and
 * chosen filter survive recreation, while results and the loading flag live only in composition. A
 * LaunchedEffect keyed on the query and source id debounces typing, resolves categories, runs the
 * three item searches concurrently and drops items in hidden categories before publishing a
 * SearchResults. The list then renders each non-empty section under a header item, capped at
 * SECTION_LIMIT rows when the ALL filter is on, and ResultRow draws every entry.
 */
package com.garsanix.talrefen.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.garsanix.talrefen.data.CategoryPreferences
import com.garsanix.talrefen.data.ContentType
import com.garsanix.talrefen.data.LibraryStore
import com.garsanix.talrefen.data.MediaCategory
import com.garsanix.talrefen.data.MediaItem
import com.garsanix.talrefen.data.PlaylistSource
import com.garsanix.talrefen.i18n.tr
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

// Top 8 par section + "Voir tout" (filtre unique), champ de recherche en top bar.

private const val SECTION_LIMIT = 8

// Une erreur de recherche ne doit pas planter la vue
suspend fun safe(block: suspend () -> List<MediaItem>): List<MediaItem> = try {
    block()
} catch (e: CancellationException) {
    // Cancellation is rethrown before the generic catch so a cancelled or restarted search
    // coroutine still stops instead of being turned into an empty result.
    throw e
} catch (_: Exception) {
    // Any other failure becomes an empty list, so the caller simply gets no hits for that query.
    emptyList()
}

/**
 * Reads the query from the top-bar field and shows a filter chip row above one of several states;
 * item actions go through the NavController and the local context.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(nav: NavController) {
    val context = LocalContext.current
    // Collecting these flows recomposes the screen whenever the source list, the active source or
    // the preferences change.
    val sources by LibraryStore.sources.collectAsState()
    val activeId by LibraryStore.activeSourceId.collectAsState()
    // The State object is kept alongside its delegated value so searchCategories receives the
    // State itself and can read it through that State.
    val allPrefsState = LibraryStore.categoryPrefs.collectAsState()
    val allPrefs by allPrefsState
    // source is null when activeSource returns nothing for activeId; both the search effect and
    // the content branches check for that first.
    val source = LibraryStore.activeSource(sources, activeId)

    var query by rememberSaveable { mutableStateOf("") }
    // filter and results are held as State objects, not only delegates, because they are handed on
    // to the section header items and row actions.
    val filterState = rememberSaveable { mutableStateOf(SearchFilter.ALL) }
    var filter by filterState
    // Results are remembered but not saveable, so after recreation they are rebuilt by the search
    // effect from the restored query.
    val resultsState = remember { mutableStateOf(SearchResults()) }
    var results by resultsState
    // searching drives the loading states below and is set only inside the search effect.
    var searching by remember { mutableStateOf(false) }
    // Catégories chargées une fois par source puis filtrées localement à chaque frappe
    val categoryCache = remember(source?.id) { mutableStateOf<Map<ContentType, List<MediaCategory>>?>(null) }
    // A result's subtitle is its category's name from that cache, or its id when no name is known.
    fun categoryName(item: MediaItem): String? =
        categoryCache.value?.get(item.type)?.firstOrNull { it.id == item.categoryId }?.name ?: item.categoryId

    val focus = remember { FocusRequester() }
    // Focus is requested once, when the screen first composes, so typing goes straight into the
    // search field.
    LaunchedEffect(Unit) {
        focus.requestFocus()
    }

    // Keyed on query and source id, so each keystroke or source switch cancels the running search
    // and starts a new one.
    LaunchedEffect(query, source?.id) {
        val text = query.trim()
        // Fewer than two characters after trimming clears everything; for example " a " trims to
        // "a" (length 1) and the prompt is shown instead of a search.
        if (source == null || text.length < 2) {
            results = SearchResults()
            searching = false
            return@LaunchedEffect
        }
        // Anti-rebond de la frappe
        delay(350)
        // A newer keystroke cancels this effect during the 350 ms delay, so only a query left
        // unchanged that long gets here; typing "ab" then "abc" within 200 ms runs a single search
        // for "abc".
        searching = true
        // If the provider cannot be obtained, the loading flag is cleared and the previous results
        // stay on screen.
        val provider = try { LibraryStore.provider(source.id) } catch (_: Exception) {
            searching = false; return@LaunchedEffect
        }
        // Categories are resolved before the three item searches start; those then run
        // concurrently, and coroutineScope waits for all of them so every section updates at once.
        results = coroutineScope {
            // Category lists are fetched on the first search of a source and reused on later keystrokes.
            val categories = searchCategories(categoryCache, provider, text, source, allPrefsState)
            val live = async { searchLive(provider, text) }
            val movies = async { searchMovies(provider, text) }
            val series = async { searchSeries(provider, text) }
            // Drops items whose categoryId is in the source's hidden set for that type, so hidden
            // categories appear neither in the rows nor in the chip counts.
            fun visible(items: List<MediaItem>, type: ContentType): List<MediaItem> {
                val hidden = hiddenFor(source, allPrefs, type)
                return items.filter { it.categoryId !in hidden }
            }
            SearchResults(
                live = visible(live.await(), ContentType.LIVE),
                movies = visible(movies.await(), ContentType.MOVIE),
                series = visible(series.await(), ContentType.SERIES),
                categories = categories,
            )
        }
        // Cleared only after results are assigned, which lets the list show a trailing loader over
        // older results while a search runs.
        searching = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    BasicTextField(
                        value = query, onValueChange = { query = it },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().focusRequester(focus)
                            .padding(vertical = 8.dp),
                        textStyle = LocalTextStyle.current.copy(color = MaterialTheme.colorScheme.onSurface),
                        decorationBox = { inner ->
                            if (query.isEmpty()) Text(
                                tr("Rechercher dans toutes les chaînes, films et séries…"),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            inner()
                        },
                    )
                },
                navigationIcon = { BackNavigationIcon(nav) },
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // ALL has no entry in this map, so its chip label is built with a count of 0.
            val counts = mapOf(
                SearchFilter.LIVE to results.live.size,
                SearchFilter.MOVIE to results.movies.size,
                SearchFilter.SERIES to results.series.size,
                SearchFilter.CATEGORY to results.categories.size,
            )
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One chip per SearchFilter entry; tapping one replaces the filter, which decides
                // which sections the list below renders.
                items(SearchFilter.entries) { f ->
                    FilterChip(
                        selected = filter == f, onClick = { filter = f },
                        label = { Text(f.display(counts[f] ?: 0)) },
                    )
                }
            }
            Box(Modifier.fillMaxSize()) {
                // Branch order matters: the full-screen loader only replaces the list when nothing
                // is shown yet, so stale results stay visible during a new search.
                when {
                    source == null -> EmptyState(
                        Icons.Filled.Search, tr("Aucune source"),
                    )
                    query.trim().length < 2 -> EmptyState(
                        Icons.Filled.Search, tr("Recherche globale"),
                        tr("Cherchez dans toutes les chaînes, films, séries et catégories de %@.", source.name),
                    )
                    searching && results.isEmpty -> LoadingState(tr("Recherche en cours…"))
                    results.isEmpty -> EmptyState(
                        Icons.Filled.SearchOff,
                        tr("Aucun résultat pour « %@ »", query.trim()),
                    )
                    else -> LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
                        // Under ALL, every non-empty section appears with at most SECTION_LIMIT
                        // rows; under any other filter only the matching section appears,
                        // uncapped.
                        val showAll = filter == SearchFilter.ALL

                        if ((showAll || filter == SearchFilter.LIVE) && results.live.isNotEmpty()) {
                            item { LiveSectionItem(showAll, filterState, resultsState)(this) }
                            val shown = limited(showAll, results.live)
                            // Keys are prefixed per section so an id shared by a channel and a
                            // movie cannot collide in the LazyColumn.
                            items(shown, key = { "live-${it.id}" }) { live ->
                                ResultRow(
                                    live.name, categoryName(live), live.imageUrl,
                                    Icons.AutoMirrored.Filled.ListAlt,
                                ) {
                                    // Live rows are played through PlayItemAction, while the movie
                                    // and series rows below go through OpenItemAction with the
                                    // NavController.
                                    PlayItemAction(context, live, resultsState)()
                                }
                            }
                        }

                        if ((showAll || filter == SearchFilter.MOVIE) && results.movies.isNotEmpty()) {
                            item { MovieSectionItem(showAll, filterState, resultsState)(this) }
                            val shown = limited(showAll, results.movies)
                            items(shown, key = { "movie-${it.id}" }) { movie ->
                                ResultRow(
                                    movie.name, categoryName(movie), movie.imageUrl,
                                    Icons.Filled.Movie,
                                ) {
                                    OpenItemAction(movie, nav, context)()
                                }
                            }
                        }

                        if ((showAll || filter == SearchFilter.SERIES) && results.series.isNotEmpty()) {
                            item { SeriesSectionItem(showAll, filterState, resultsState)(this) }
                            val shown = limited(showAll, results.series)
                            items(shown, key = { "series-${it.id}" }) { series ->
                                ResultRow(
                                    series.name, categoryName(series), series.imageUrl,
                                    Icons.Filled.Tv,
                                ) {
                                    OpenItemAction(series, nav, context)()
                                }
                            }
                        }

                        if ((showAll || filter == SearchFilter.CATEGORY) && results.categories.isNotEmpty()) {
                            item { CategorySectionItem(showAll, filterState, resultsState)(this) }
                            val shown = limited(showAll, results.categories)
                            // The key joins type name and category id, so a category id used under
                            // several content types gets one distinct row per type.
                            items(shown, key = { "cat-${it.type.name}${it.category.id}" }) { hit ->
                                ResultRow(
                                    "${hit.category.name} (${hit.type.plural})",
                                    tr("Ouvrir la liste du type correspondant."),
                                    null,
                                    when (hit.type) {
                                        // The icon follows the category's content type, with the
                                        // list icon for any type other than movies and series.
                                        ContentType.MOVIE -> Icons.Filled.Movie
                                        ContentType.SERIES -> Icons.Filled.Tv
                                        else -> Icons.AutoMirrored.Filled.ListAlt
                                    },
                                    onClick = NavigateToCategory(nav, hit),
                                )
                            }
                        }

                        // Appended at the end while a new search runs over the results of the
                        // previous query.
                        if (searching) item { LoadingState(tr("Recherche…")) }
                    }
                }
            }
        }
    }
}

/**
 * With 20 movies, ALL yields the first 8, while the MOVIE filter yields all 20.
 */
private fun <T> limited(showAll: Boolean, list: List<T>): List<T> =
    if (showAll) list.take(SECTION_LIMIT) else list

/**
 * Looks up the stored category preferences for this source and content type and returns the ids
 * marked hidden.
 */
fun hiddenFor(
    source: PlaylistSource,
    allPrefs: Map<String, CategoryPreferences>,
    type: ContentType,
): Set<String> = LibraryStore.categoryPreferences(allPrefs, source.id, type).hidden

/**
 * Shows the title with its total count and, when showMore is set and that count exceeds
 * SECTION_LIMIT, a clickable "Voir tout" link that calls onMore.
 */
@Composable
fun SectionHeader(
    title: String, count: Int, showMore: Boolean, onMore: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth()
            .padding(start = 16.dp, top = 16.dp, end = 8.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "$title ($count)", fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f),
        )
        // With SECTION_LIMIT at 8, a count of 8 shows no link and 9 does, matching exactly when
        // limited cuts rows.
        if (showMore && count > SECTION_LIMIT) {
            Row(
                Modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = onMore)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    tr("Voir tout"), color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                )
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

/**
 * wide swaps the 44×64 portrait thumbnail for a 64×44 landscape one and uses Fit instead of Crop,
 * so wide artwork is shown whole.
 */
@Composable
private fun ResultRow(
    title: String, subtitle: String?, imageUrl: String?, icon: ImageVector,
    wide: Boolean = false, onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // RemoteImage receives the icon as well as the URL; the category rows pass a null URL.
        RemoteImage(
            imageUrl, icon,
            Modifier.size(width = if (wide) 64.dp else 44.dp, height = if (wide) 44.dp else 64.dp)
                .clip(RoundedCornerShape(10.dp)),
            contentScale = if (wide) ContentScale.Fit else ContentScale.Crop,
        )
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // A null or blank subtitle is left out entirely rather than drawing an empty second
            // line.
            if (!subtitle.isNullOrBlank())
                Text(subtitle, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

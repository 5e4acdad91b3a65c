/*
 * Shows the categories of one section of the active source, lets the user sort, hide and reorder
 * them, and opens the item list, favourites, search, guide or add-source screens. CatalogScreen
 * collects sources, active id, per-source catalogue versions and category preferences from
 * LibraryStore as state. It loads the raw categories through the source's provider and passes them
 * through the stored preferences before listing them. Every edit (sort choice, hide toggle, move)
 * is written back with setCategoryPreferences rather than kept in local state. attempt wraps the
 * loading calls so a failure becomes a value the screen can show, while cancellation still
 * propagates.
 */
package com.garsanix.talrefen.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.navigation.NavController
import com.garsanix.talrefen.Routes
import com.garsanix.talrefen.data.CategorySort
import com.garsanix.talrefen.data.ContentType
import com.garsanix.talrefen.data.LibraryStore
import com.garsanix.talrefen.data.MediaCategory
import com.garsanix.talrefen.data.MediaItem
import com.garsanix.talrefen.data.Playable
import com.garsanix.talrefen.i18n.tr
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Libellé d'un tri de catégories. */
private val CategorySort.label: String get() = when (this) {
    CategorySort.PROVIDER -> tr("Ordre du fournisseur")
    CategorySort.ALPHABETICAL -> tr("A → Z")
    CategorySort.REVERSE -> tr("Z → A")
    CategorySort.CUSTOM -> tr("Ordre personnalisé")
}

/** Runs [block]; a failure (not a cancellation) becomes Result.failure. */
suspend fun <T> attempt(block: suspend () -> T): Result<T> = try {
    // The block's value is wrapped as is, so a null T still counts as success.
    Result.success(block())
} catch (e: CancellationException) {
    // Cancellation is rethrown so a coroutine cancelled by leaving the composition (produceState
    // or rememberCoroutineScope) stops instead of reporting a failure.
    throw e
} catch (e: Exception) {
    // Any other Exception, such as an IptvException from a provider, is kept with its message,
    // which the failure state shows as its subtitle; Errors are not caught.
    Result.failure(e)
}

/** Catégories d'un onglet (direct, films, séries) de la source active, rangées selon ses préférences. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CatalogScreen(type: ContentType, nav: NavController) {
    // All four flows are collected as Compose state, so a change to sources, active id, catalogue
    // versions or category preferences recomposes the screen.
    val sources by LibraryStore.sources.collectAsState()
    val activeId by LibraryStore.activeSourceId.collectAsState()
    val versions by LibraryStore.catalogVersion.collectAsState()
    val allPrefs by LibraryStore.categoryPrefs.collectAsState()
    // Null when no source is active; the branches below check this before anything else.
    val source = LibraryStore.activeSource(sources, activeId)
    val scope = rememberCoroutineScope()
    // Switches rows between navigation arrows and hide/move controls, and is passed to arrange so
    // hidden categories are listed while editing.
    var editing by remember { mutableStateOf(false) }
    var sortMenu by remember { mutableStateOf(false) }
    // Bumped by the retry button; as a produceState key it forces a new load even when the source
    // and its version are unchanged.
    var retry by remember { mutableIntStateOf(0) }
    // Reloaded when the source, its catalogue version (each sync) or a retry changes; null while loading.
    val loaded by produceState<Result<List<MediaCategory>>?>(null, source?.id, versions[source?.id], retry) {
        // Reset to null first so a reload shows the loading indicator rather than the previous
        // source's categories.
        value = null
        // With no source the value stays null, but the source == null branch is checked before the
        // loading branch, so no spinner is shown then.
        value = source?.let { s -> attempt { LibraryStore.provider(s.id).categories(type) } }
    }
    Scaffold(
        topBar = {
            TopAppBar(title = { Text(type.plural) }, actions = {
                IconButton(onClick = { nav.navigate(Routes.SEARCH) }) { Icon(Icons.Filled.Search, tr("Rechercher")) }
                if (type == ContentType.LIVE && source != null) IconButton(onClick = {
                    // The guide of the live tab covers every channel of the source.
                    scope.launch {
                        // The title and channels are stored in GuideHolder before navigate, so
                        // they are in place when the guide route opens.
                        GuideHolder.title = tr("Guide TV")
                        // Only the first page of the ALL listing is requested; on failure the
                        // channel list is empty and the guide still opens.
                        GuideHolder.channels = attempt {
                            LibraryStore.provider(source.id).items(type, MediaCategory.ALL, 1).items
                        }.getOrDefault(emptyList())
                        nav.navigate(Routes.GUIDE)
                    }
                }) { Icon(Icons.Filled.Schedule, tr("Guide TV")) }
                if (source != null) {
                    Box {
                        IconButton(onClick = { sortMenu = true }) { Icon(Icons.AutoMirrored.Filled.Sort, tr("Trier")) }
                        DropdownMenu(sortMenu, onDismissRequest = { sortMenu = false }) {
                            // Read inside the menu so the check mark follows the latest collected
                            // preferences for this source and tab.
                            val prefs = LibraryStore.categoryPreferences(allPrefs, source.id, type)
                            CategorySort.entries.forEach { sort ->
                                DropdownMenuItem(
                                    text = { Text(sort.label) },
                                    onClick = {
                                        sortMenu = false
                                        LibraryStore.setCategoryPreferences(prefs.copy(sort = sort), source.id, type)
                                    },
                                    trailingIcon = { if (prefs.sort == sort) Icon(Icons.Filled.Check, null) },
                                )
                            }
                        }
                    }
                    // The same button enters and leaves edit mode; its icon and label show which.
                    IconButton(onClick = { editing = !editing }) {
                        if (editing) Icon(Icons.Filled.Check, tr("Terminé")) else Icon(Icons.Filled.Edit, tr("Modifier les catégories"))
                    }
                }
            })
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        val modifier = Modifier.padding(padding)
        val result = loaded
        // Order matters: a missing source wins over loading, and loading over failure, so result
        // is only inspected once it is non-null.
        when {
            source == null -> EmptyState(
                Icons.Filled.LiveTv, tr("Aucune source"),
                tr("Ajoutez une playlist M3U, un compte Xtream ou un portail Stalker."), modifier,
            ) { Button(onClick = { nav.navigate(Routes.ADD) }) { Text(tr("Ajouter une source")) } }
            result == null -> Box(modifier) { LoadingState(tr("Chargement…")) }
            result.isFailure -> EmptyState(
                Icons.Filled.ErrorOutline, tr("Chargement impossible"),
                result.exceptionOrNull()?.message, modifier,
            ) { Button(onClick = { retry++ }) { Text(tr("Réessayer")) } }
            else -> {
                val prefs = LibraryStore.categoryPreferences(allPrefs, source.id, type)
                // arrange applies the stored sort, custom order and hidden set to the provider's
                // list; getOrThrow cannot throw here because failure is handled above.
                val categories = prefs.arrange(result.getOrThrow(), includeHidden = editing)
                // Moving swaps a category with its neighbour in the shown order and switches to CUSTOM.
                val movable = categories.filter { it.id != MediaCategory.ALL.id }
                fun move(index: Int, by: Int) {
                    val order = movable.map { it.id }.toMutableList()
                    // Example: order [a, b, c], index 1, by -1: removeAt(1) takes b leaving [a,
                    // c], then add(0, b) gives [b, a, c]. The enabled checks on the arrow buttons
                    // keep index + by inside the list.
                    order.add(index + by, order.removeAt(index))
                    // The whole shown order, hidden rows included since moves only happen while
                    // editing, is saved with the sort switched to CUSTOM so the new order is used.
                    LibraryStore.setCategoryPreferences(prefs.copy(sort = CategorySort.CUSTOM, order = order), source.id, type)
                }
                LazyColumn(modifier.fillMaxSize()) {
                    // The favourites row is always first and is not part of the category list, so
                    // it cannot be hidden or moved.
                    item {
                        ListItem(
                            headlineContent = { Text(tr("Favoris")) },
                            leadingContent = { Icon(Icons.Filled.Star, null) },
                            modifier = Modifier.clickable {
                                // Favourites open the item list of the whole section with the
                                // favorites flag set.
                                nav.navigate(Routes.items(type, MediaCategory.ALL, favorites = true))
                            },
                        )
                    }
                    // Category ids are the row keys, so a move reorders rows instead of rebuilding
                    // them; LazyColumn requires these keys to be unique.
                    items(categories, key = { it.id }) { category ->
                        val index = movable.indexOf(category)
                        val hidden = category.id in prefs.hidden
                        ListItem(
                            headlineContent = { Text(category.name) },
                            leadingContent = { Icon(Icons.Filled.Folder, null) },
                            trailingContent = {
                                if (!editing || index < 0) Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null)
                                else Row {
                                    IconButton(onClick = {
                                        val set = if (hidden) prefs.hidden - category.id else prefs.hidden + category.id
                                        LibraryStore.setCategoryPreferences(prefs.copy(hidden = set), source.id, type)
                                    }) {
                                        if (hidden) Icon(Icons.Filled.VisibilityOff, tr("Afficher %@", category.name))
                                        else Icon(Icons.Filled.Visibility, tr("Masquer %@", category.name))
                                    }
                                    // Up is disabled on the first movable row and down on the
                                    // last, so move never goes out of range.
                                    IconButton(onClick = { move(index, -1) }, enabled = index > 0) {
                                        Icon(Icons.Filled.KeyboardArrowUp, tr("Monter %@", category.name))
                                    }
                                    IconButton(onClick = { move(index, 1) }, enabled = index < movable.size - 1) {
                                        Icon(Icons.Filled.KeyboardArrowDown, tr("Descendre %@", category.name))
                                    }
                                }
                            },
                            modifier = Modifier.alpha(if (hidden) 0.5f else 1f)
                                .clickable { nav.navigate(Routes.items(type, category)) },
                        )
                    }
                }
            }
        }
    }
}

/** Une série ouvre sa fiche ; tout autre élément est lu par [onPlay]. */
fun openItem(item: MediaItem, nav: NavController, onPlay: (Playable) -> Unit) {
    // Series have no single stream, so they open a detail screen; live channels and movies go to
    // onPlay wrapped as Playable.Item.
    if (item.type == ContentType.SERIES) nav.navigate(Routes.seriesDetail(item))
    else onPlay(Playable.Item(item))
}

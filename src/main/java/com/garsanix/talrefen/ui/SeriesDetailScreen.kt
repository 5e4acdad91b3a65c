/*
 * Shows one series as a row of season chips above the episodes of the selected season, and each
 * episode row can play it or download it. The season list loads through produceState as a nullable
 * Result. null means loading, a failure offers a retry, an empty success shows an empty state, and
 * anything else is drawn. Two saveable counters drive the screen: retry restarts the load and
 * chosen selects the season. The favorites flow only decides which star the top bar shows, and
 * tapping the star toggles the series.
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.garsanix.talrefen.data.LibraryStore
import com.garsanix.talrefen.data.MediaItem
import com.garsanix.talrefen.data.Playable
import com.garsanix.talrefen.data.Season
import com.garsanix.talrefen.i18n.tr
import com.garsanix.talrefen.playContent

/** Fiche d'une série : saisons en puces, épisodes de la saison choisie (lecture, téléchargement). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SeriesDetailScreen(series: MediaItem, nav: NavController) {
    val context = LocalContext.current
    val favorites by LibraryStore.favorites.collectAsState()
    // Each increment of retry changes a key of produceState below, so the loader runs again; only
    // the retry button increments it.
    var retry by rememberSaveable { mutableIntStateOf(0) }
    // Index into the loaded season list, kept across recreation; it is not reset when the list
    // reloads, so it is clamped where it is used.
    var chosen by rememberSaveable { mutableIntStateOf(0) }
    // The producer restarts whenever series.id or retry changes, and the old coroutine is
    // cancelled.
    val seasons by produceState<Result<List<Season>>?>(null, series.id, retry) {
        // Clearing the value first makes a retry show the loading state again instead of the
        // previous failure while the new request runs.
        value = null
        value = attempt { LibraryStore.provider(series.sourceId).seasons(series) }
    }
    // A series counts as a favorite when any stored favorite has the same id; other fields are not
    // compared.
    val favorite = favorites.any { it.id == series.id }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(series.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { BackNavigationIcon(nav) },
                actions = {
                    IconButton(onClick = { LibraryStore.toggleFavorite(series) }) {
                        if (favorite) Icon(Icons.Filled.Star, tr("Retirer des favoris"))
                        else Icon(Icons.Filled.StarBorder, tr("Ajouter aux favoris"))
                    }
                },
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        val modifier = Modifier.padding(padding)
        // Copying the delegated state into a local val lets the when branches smart-cast it after
        // the null check.
        val result = seasons
        // Empty while loading and on failure too, which is why the when checks null and failure
        // before emptiness.
        val list = result?.getOrNull().orEmpty()
        when {
            result == null -> Box(modifier) { LoadingState(tr("Chargement…")) }
            // The exception message may be null, and then no detail text is passed.
            result.isFailure -> EmptyState(Icons.Filled.ErrorOutline, tr("Chargement impossible"),
                result.exceptionOrNull()?.message, modifier) { Button(onClick = { retry++ }) { Text(tr("Réessayer")) } }
            list.isEmpty() -> EmptyState(Icons.Filled.Tv, tr("Aucun épisode"), modifier = modifier)
            else -> LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                // coerceIn is safe here because this branch only runs with a non-empty list. For
                // example, chosen = 3 with two seasons gives index 1.
                val season = list[chosen.coerceIn(list.indices)]
                item {
                    LazyRow(contentPadding = PaddingValues(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A chip is selected when its season equals the clamped season, so a stale
                        // index still highlights a chip. Tapping a chip stores its index, not the
                        // season.
                        itemsIndexed(list) { index, s ->
                            FilterChip(selected = s == season, onClick = { chosen = index }, label = { Text(s.name) })
                        }
                    }
                }
                // Episode ids serve as lazy-list keys, so they must be unique within a season or
                // the LazyColumn rejects the duplicate key.
                items(season.episodes, key = { it.id }) { episode ->
                    val playable = Playable.Ep(episode, series)
                    // The same playable value drives the row click, the downloaded badge and the
                    // download button, so all three refer to one episode-and-series pair.
                    Row(
                        Modifier.fillMaxWidth().clickable { playContent(context, playable) }
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(contentAlignment = Alignment.BottomEnd) {
                            // Falls back to the series image when the episode has none.
                            RemoteImage(episode.imageUrl ?: series.imageUrl, Icons.Filled.Tv,
                                Modifier.size(96.dp, 54.dp).clip(RoundedCornerShape(8.dp)), ContentScale.Crop)
                            // Drawn after the image inside a Box aligned BottomEnd, so the badge
                            // overlays the thumbnail's bottom-end corner.
                            DownloadedBadge(playable)
                        }
                        Spacer(Modifier.width(12.dp))
                        // weight(1f) gives the text only the width left over, so long titles
                        // ellipsize instead of pushing the download button off the row.
                        Column(Modifier.weight(1f)) {
                            // Renders as number, dot and title, for example "3. Pilot".
                            Text("${episode.number}. ${episode.title}", fontWeight = FontWeight.SemiBold,
                                maxLines = 2, overflow = TextOverflow.Ellipsis)
                            // The plot line is left out entirely when the episode has no plot.
                            episode.plot?.let {
                                Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 2,
                                    overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                        DownloadIconButton(playable)
                    }
                }
            }
        }
    }
}

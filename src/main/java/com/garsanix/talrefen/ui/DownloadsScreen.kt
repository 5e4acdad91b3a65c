/*
 * Compose UI for offline downloads: a full downloads screen, plus small widgets (icon button, menu
 * entries, home card, badge, status icon) that other screens embed next to a Playable. Every
 * widget reads the shared DownloadStore state flows with collectAsState, so any store update
 * recomposes all of them at once. A widget finds its record by matching the Playable id. User
 * intents go through a DownloadActions built by rememberDownloadActions. Each widget maps the
 * record's DownloadState to an icon, a label and one action, and a missing record means the item
 * was never downloaded.
 */
package com.garsanix.talrefen.ui

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DownloadForOffline
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.garsanix.talrefen.data.Playable
import com.garsanix.talrefen.data.id
import com.garsanix.talrefen.data.imageUrl
import com.garsanix.talrefen.data.subtitle
import com.garsanix.talrefen.data.title
import com.garsanix.talrefen.download.DownloadRecord
import com.garsanix.talrefen.download.DownloadState
import com.garsanix.talrefen.download.DownloadStore
import com.garsanix.talrefen.i18n.tr
import com.talrefen.tv.LocalIsTv
import com.talrefen.tv.focusClickable

@Composable
fun rememberDownloadActions(): DownloadActions {
    // The actions object is remembered with both the context and the coroutine scope as keys, so a
    // new DownloadActions is built only when either one changes; otherwise every recomposition
    // reuses the same instance.
    val context = LocalContext.current
    // The scope comes from rememberCoroutineScope, so it is tied to this composable's place in the
    // tree and is cancelled when that composable leaves the composition.
    val scope = rememberCoroutineScope()
    return remember(context, scope) { DownloadActions(context, scope) }
}

/** Taille lisible. */
private fun formatBytes(context: Context, bytes: Long): String =
    Formatter.formatShortFileSize(context, bytes)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DownloadsScreen(nav: NavController) {
    // The context is used only by formatBytes, which needs it to pick locale-aware size units.
    val context = LocalContext.current
    // collectAsState with no initial value reads the flow's current value, so records, wifiOnly
    // and waiting are StateFlows and have a value on the very first frame.
    val records by DownloadStore.records.collectAsState()
    val wifiOnly by DownloadStore.wifiOnly.collectAsState()
    // When waiting is non-null it is a message shared by all in-progress downloads. It becomes a
    // section label and also replaces each active row's own status line.
    val waiting by DownloadStore.waiting.collectAsState()
    val actions = rememberDownloadActions()

    // These two filters split records into disjoint groups and keep the store's order. "Active"
    // means anything not finished: QUEUED, DOWNLOADING, PAUSED and FAILED.
    val active = records.filter { it.state != DownloadState.COMPLETED }
    val completed = records.filter { it.state == DownloadState.COMPLETED }

    // Zero content insets stop Scaffold from adding system-bar padding to the content, so the
    // padding given to the LazyColumn comes from the top bar alone.
    Scaffold(contentWindowInsets = WindowInsets(0, 0, 0, 0), topBar = {
        TopAppBar(title = {}, navigationIcon = {
            IconButton(onClick = { nav.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
            }
        })
    }) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(bottom = 32.dp)
        ) {
            // Toggling the row writes straight to the store, and the new value comes back through
            // the wifiOnly flow, so the switch redraws only after the store updates.
            item { WifiOnlyRow(wifiOnly) { DownloadStore.setWifiOnly(it) } }
            // The label shows only while something is still in progress; with only completed
            // downloads, a non-null waiting message is not shown.
            if (waiting != null && active.isNotEmpty()) {
                // waiting is a delegated local (by collectAsState), and Kotlin cannot smart-cast
                // delegated properties, so the elvis is needed even after the null check.
                item { SectionLabel(waiting ?: "") }
            }
            if (records.isEmpty()) {
                item {  }
            }
            if (active.isNotEmpty()) {
                item {  }
                // The lazy-list keys are record ids, so ids must be unique across both groups; a
                // duplicate key in one LazyColumn throws at runtime.
                items(active, key = { it.id }) { record ->
                    DownloadRow(record = record, waiting = waiting, actions = actions)
                }
            }
            if (completed.isNotEmpty()) {
                item {  }
                items(completed, key = { it.id }) { record ->
                    DownloadRow(record = record, waiting = waiting, actions = actions)
                }
                item {  }
            }
            item {  }
        }
    }
}

@Composable
private fun SectionLabel(title: String) {
    // Heading style shared by the list sections: primary colour, bold small title, and more space
    // above than below.
    Text(
        title,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 18.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.Bold
    )
}

@Composable
fun WifiOnlyRow(checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole list item is the click target, and a click passes the inverted value, for example
    // checked=true gives onChange(false).
    ListItem(
        headlineContent = {  },
        supportingContent = {  },
        leadingContent = {
            Icon(
                Icons.Filled.Wifi,
                null,
                tint = MaterialTheme.colorScheme.primary
            )
        },
        trailingContent = { Switch(checked = checked, onCheckedChange = null) },
        modifier = Modifier.focusClickable { onChange(!checked) }
    )
}

@Composable
private fun DownloadRow(
    record: DownloadRecord,
    waiting: String?,
    actions: DownloadActions
) {
    val context = LocalContext.current
    val isTv = LocalIsTv.current
    // Per-row flag for the long-press menu; it is opened by onLongClick and closed both by
    // dismissal and by every menu item.
    var menu by remember { mutableStateOf(false) }
    // Action principale de la ligne = pause/reprise de la ligne, lecture si terminé.
    val primary: () -> Unit = remember(record, actions) {
        {
            when (record.state) {
                DownloadState.COMPLETED -> actions.play(record)
                DownloadState.DOWNLOADING, DownloadState.QUEUED -> actions.pause(record.id)
                DownloadState.PAUSED, DownloadState.FAILED -> actions.resume(record.id)
            }
        }
    }
    // The Box anchors the DropdownMenu to this row so the long-press menu opens over the tapped
    // item.
    Box {
        Row(
            modifier = Modifier.fillMaxWidth().focusClickable(
                onLongClick = { menu = true },
                onClick = primary
            ).padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RemoteImage(
                record.playable.imageUrl, Icons.Filled.Movie,
                modifier = Modifier.size(width = 52.dp, height = 76.dp)
                    .clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(14.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    record.playable.title,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                record.playable.subtitle?.let {
                    Text(
                        it, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Status line under the title, chosen per state; the exhaustive when over
                // DownloadState means adding a state forces this block to handle it.
                when (record.state) {
                    DownloadState.COMPLETED -> Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            Icons.Filled.CheckCircle, null,
                            modifier = Modifier.size(14.dp), tint = Color(0xFF34C759)
                        )
                        Spacer(Modifier.width(4.dp))
                        // The size shown for a finished download is record.expected, the total
                        // announced size, not the received count.
                        Text(
                            tr("Disponible hors ligne · %@", formatBytes(context, record.expected)),
                            style = MaterialTheme.typography.labelSmall, color = Color(0xFF34C759)
                        )
                    }
                    DownloadState.DOWNLOADING, DownloadState.QUEUED -> {
                        // A determinate bar is drawn only when the total size is known (expected >
                        // 0). With an unknown total, a DOWNLOADING row gets an indeterminate bar
                        // and a QUEUED row gets none.
                        if (record.expected > 0) {
                            LinearProgressIndicator(
                                progress = { record.progress },
                                modifier = Modifier.fillMaxWidth()
                            )
                        } else if (record.state == DownloadState.DOWNLOADING) {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        }
                        // The store-wide waiting message has priority over the per-row text.
                        // Otherwise queued rows show a waiting label, and sized downloads show
                        // received / expected and a percentage. For example, received 300 MB of
                        // expected 1.2 GB with progress 0.25 gives "300 MB / 1.2 GB · 25 %".
                        val line = waiting ?: when {
                            record.state == DownloadState.QUEUED -> tr("En attente")
                            record.expected > 0 ->
                                "${formatBytes(
                                    context,
                                    record.received
                                )} / ${formatBytes(
                                    context,
                                    record.expected
                                )} · ${(record.progress * 100).toInt()} %"
                            else -> formatBytes(context, record.received)
                        }
                        Text(
                            line, style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    DownloadState.PAUSED -> {
                        if (record.expected > 0) {
                            // The paused bar keeps its position but uses the outline colour so it
                            // reads as inactive.
                            LinearProgressIndicator(
                                progress = { record.progress },
                                modifier = Modifier.fillMaxWidth(),
                                color = MaterialTheme.colorScheme.outline
                            )
                        }
                        Text(
                            if (record.expected > 0) tr("En pause · %@", "${(record.progress * 100).toInt()} %")
                            else tr("En pause"),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    DownloadState.FAILED -> Text(
                        record.error ?: tr("Le téléchargement a échoué."),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.error, maxLines = 2
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            // Mobile : boutons d'action visibles. TV : une seule action par ligne (clic),
            // suppression via le menu (appui long).
            if (isTv) {
                // On TV the icon only mirrors what a row click will do; it has no click handler of
                // its own.
                Icon(
                    primaryIcon(record.state), null,
                    modifier = Modifier, tint = MaterialTheme.colorScheme.primary
                )
            } else {
                IconButton(onClick = primary) {
                    Icon(
                        primaryIcon(record.state), null, modifier = Modifier.size(28.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
                // On mobile, delete is a direct button with no confirmation; the long-press menu
                // offers the same delete.
                IconButton(onClick = { actions.delete(record.id) }) {
                    Icon(Icons.Filled.Delete, null, tint = MaterialTheme.colorScheme.error)
                }
            }
        }
        // The menu repeats the state-dependent primary action and always adds delete. Each item
        // closes the menu before running its action.
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            when (record.state) {
                DownloadState.COMPLETED -> DropdownMenuItem(
                    text = {  },
                    onClick = { menu = false; actions.play(record) },
                    leadingIcon = { Icon(Icons.Filled.PlayCircle, null) })
                DownloadState.DOWNLOADING, DownloadState.QUEUED -> DropdownMenuItem(
                    text = {  },
                    onClick = { menu = false; actions.pause(record.id) },
                    leadingIcon = { Icon(Icons.Filled.Pause, null) })
                DownloadState.PAUSED, DownloadState.FAILED -> DropdownMenuItem(
                    text = {  },
                    onClick = { menu = false; actions.resume(record.id) },
                    leadingIcon = { Icon(Icons.Filled.Download, null) })
            }
            DropdownMenuItem(
                text = {  },
                onClick = { menu = false; actions.delete(record.id) },
                leadingIcon = { Icon(Icons.Filled.Delete, null) })
        }
    }
}

/**
 * Icon for the row's primary action. Unlike the menu, FAILED shows a retry icon, but both call
 * resume.
 */
private fun primaryIcon(state: DownloadState): ImageVector =
    when (state) {
        DownloadState.COMPLETED -> Icons.Filled.PlayCircle
        DownloadState.DOWNLOADING, DownloadState.QUEUED -> Icons.Filled.Pause
        DownloadState.PAUSED -> Icons.Filled.Download
        DownloadState.FAILED -> Icons.Filled.Refresh
    }

/** Bouton de téléchargement d'un élément (icône et action selon son état). */
@Composable
fun DownloadIconButton(playable: Playable, tint: Color = MaterialTheme.colorScheme.primary) {
    // Each button collects the whole records list and finds its own entry by id, so any record
    // change recomposes every visible download button.
    val records by DownloadStore.records.collectAsState()
    val actions = rememberDownloadActions()
    val record = records.firstOrNull { it.id == playable.id }
    // Click behaviour follows the record: no record starts a download, in-progress pauses, paused
    // or failed resumes, and completed does nothing.
    IconButton(onClick = {
        when (record?.state) {
            null -> actions.download(playable)
            DownloadState.COMPLETED -> {}
            DownloadState.DOWNLOADING, DownloadState.QUEUED -> actions.pause(playable.id)
            DownloadState.PAUSED, DownloadState.FAILED -> actions.resume(playable.id)
        }
    }) {
        when (record?.state) {
            null -> Icon(
                Icons.Filled.Download, tr("Télécharger"),
                modifier = Modifier, tint = tint
            )
            DownloadState.DOWNLOADING, DownloadState.QUEUED -> Box(contentAlignment = Alignment.Center) {
                // Inside this branch record is known to be non-null, but `when (record?.state)`
                // does not smart-cast record, so the safe calls and defaults are needed to
                // compile.
                if ((record?.expected ?: 0L) > 0) {
                    // A determinate ring needs a known total; otherwise an indeterminate ring
                    // spins behind the pause glyph.
                    CircularProgressIndicator(
                        progress = { record?.progress ?: 0f },
                        modifier = Modifier.size(26.dp),
                        color = tint,
                        strokeWidth = 2.5.dp
                    )
                } else {
                    CircularProgressIndicator(
                        modifier = Modifier.size(26.dp),
                        color = tint,
                        strokeWidth = 2.5.dp
                    )
                }
                Icon(
                    Icons.Filled.Pause, tr("Mettre en pause le téléchargement"),
                    modifier = Modifier.size(14.dp), tint = tint
                )
            }
            DownloadState.PAUSED -> Icon(
                Icons.Filled.Download, tr("Reprendre le téléchargement"),
                modifier = Modifier, tint = Color(0xFFFF9500)
            )
            DownloadState.FAILED -> Icon(
                Icons.Filled.ErrorOutline, tr("Reprendre le téléchargement"),
                modifier = Modifier, tint = Color(0xFFFF9500)
            )
            DownloadState.COMPLETED -> Icon(
                Icons.Filled.CheckCircle, tr("Disponible hors ligne"),
                modifier = Modifier, tint = Color(0xFF34C759)
            )
        }
    }
}

/** Entrées de menu (DropdownMenuItem) de téléchargement pour un élément. */
@Composable
fun DownloadMenuItems(playable: Playable, onDone: () -> Unit) {
    // This returns before collecting any state, so items that cannot be downloaded add no entries
    // and the caller's menu keeps only its other items.
    if (!DownloadStore.canDownload(playable)) return
    val records by DownloadStore.records.collectAsState()
    val actions = rememberDownloadActions()
    when (records.firstOrNull { it.id == playable.id }?.state) {
        null -> DropdownMenuItem(
            text = {  },
            onClick = { onDone(); actions.download(playable) },
            leadingIcon = { Icon(Icons.Filled.Download, null) }
        )

        // In this menu a completed download only offers delete; playback is not offered here.
        DownloadState.COMPLETED -> DropdownMenuItem(
            text = {  },
            onClick = {
                onDone()
                actions.delete(playable.id)
            },
            leadingIcon = { Icon(Icons.Filled.Delete, null) }
        )

        DownloadState.DOWNLOADING, DownloadState.QUEUED -> DropdownMenuItem(
            text = {  },
            onClick = { onDone(); actions.pause(playable.id) },
            leadingIcon = { Icon(Icons.Filled.Pause, null) }
        )

        DownloadState.PAUSED, DownloadState.FAILED -> DropdownMenuItem(
            text = {  },
            onClick = { onDone(); actions.resume(playable.id) },
            leadingIcon = { Icon(Icons.Filled.Download, null) }
        )
    }
}

/** Carte d'accueil "Téléchargements". */
@Composable
fun DownloadsHomeCard(onOpen: () -> Unit) {
    val records by DownloadStore.records.collectAsState()
    // activeCount counts every non-completed record, so paused and failed downloads count as "en
    // cours". For example, 5 records with 3 completed gives "3 disponible(s) hors ligne · 2 en
    // cours".
    val doneCount = records.count { it.state == DownloadState.COMPLETED }
    val activeCount = records.size - doneCount
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceContainer)
            .focusClickable(shape = RoundedCornerShape(16.dp), onClick = onOpen)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(46.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(AppColors.Accent),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Filled.DownloadForOffline, null, modifier = Modifier, tint = Color.White)
        }
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(tr("Téléchargements"), fontWeight = FontWeight.Bold)
            Text(
                when {
                    // An empty store shows a descriptive tagline instead of two zero counts.
                    records.isEmpty() -> tr("Films et épisodes à regarder sans connexion")
                    activeCount > 0 ->
                        tr("%@ disponible(s) hors ligne", doneCount) + " · " + tr("%@ en cours", activeCount)
                    else -> tr("%@ disponible(s) hors ligne", doneCount)
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
            modifier = Modifier,
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/** Badge "Disponible hors ligne", affiché seulement si l'élément est téléchargé. */
@Composable
fun DownloadedBadge(playable: Playable, modifier: Modifier = Modifier) {
    val records by DownloadStore.records.collectAsState()
    // The badge appears only for a COMPLETED record whose id matches; any other state, or no
    // record, draws nothing.
    val done = records.any {
        it.id == playable.id && it.state == DownloadState.COMPLETED
    }
    if (done) {
        // Modifier order matters here: the outer 6 dp padding is a margin, the 22 dp size with an
        // 11 dp corner radius makes a circle, and the inner 2 dp padding leaves an 18 dp area for
        // the glyph.
        Icon(
            Icons.Filled.DownloadForOffline, tr("Disponible hors ligne"),
            modifier = modifier.padding(6.dp).size(22.dp)
                .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(11.dp))
                .padding(2.dp),
            tint = Color(0xFF34C759)
        )
    }
}

/** Petite icône de statut du téléchargement. */
@Composable
fun DownloadStateIcon(playable: Playable) {
    val records by DownloadStore.records.collectAsState()
    // With no record for this item the function returns early and takes no space in its row.
    val record = records.firstOrNull { it.id == playable.id } ?: return
    // QUEUED and DOWNLOADING share one icon and tint, so this small icon cannot tell a waiting
    // download from a running one.
    val (icon, tint) = when (record.state) {
        DownloadState.COMPLETED -> Icons.Filled.CheckCircle to Color(0xFF34C759)
        DownloadState.FAILED -> Icons.Filled.ErrorOutline to Color(0xFFFF9500)
        DownloadState.PAUSED -> Icons.Filled.Pause to Color(0xFFFF9500)
        DownloadState.DOWNLOADING, DownloadState.QUEUED ->
            Icons.Filled.Download to MaterialTheme.colorScheme.primary
    }
    Icon(
        icon, null, modifier = Modifier.padding(end = 8.dp).size(22.dp),
        tint = tint
    )
}

package com.garsanix.talrefen.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.garsanix.talrefen.Routes
import com.garsanix.talrefen.Tab
import com.garsanix.talrefen.data.LibraryStore
import com.garsanix.talrefen.data.PlaylistSource
import com.garsanix.talrefen.i18n.AppSettings
import com.garsanix.talrefen.i18n.tr
import java.text.DateFormat
import java.util.Date

/** Home: active source, quick access to the tabs, recents, downloads and the week's watch time. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(nav: NavController) {
    val context = LocalContext.current
    val sources by LibraryStore.sources.collectAsState()
    val activeId by LibraryStore.activeSourceId.collectAsState()
    val syncing = LibraryStore.syncing.collectAsState()
    val errors = LibraryStore.syncErrors.collectAsState()
    val recents = LibraryStore.recents.collectAsState()
    val watch by LibraryStore.watchSeconds.collectAsState()
    val active = LibraryStore.activeSource(sources, activeId)
    Scaffold(
        topBar = {
            TopAppBar(title = { Text(tr("Accueil")) }, actions = { HomeScreenTopBarActions(active, nav)(this) })
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        if (active == null) {
            EmptyState(
                Icons.Filled.LiveTv, tr("Aucune source"),
                tr("Ajoutez une playlist M3U, un compte Xtream ou un portail Stalker."),
                Modifier.padding(padding),
            ) {
                Button(onClick = { nav.navigate(Routes.ADD) }) { Text(tr("Ajouter une source")) }
                OutlinedButton(onClick = { LibraryStore.loadDemoSource() }) { Text(tr("Essayer la source de démonstration")) }
            }
            return@Scaffold
        }
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            item { HomeScreenHeroItem(active, syncing, errors)(this) }
            item { HomeScreenQuickActionsItem(nav)(this) }
            if (recents.value.isNotEmpty()) item { HomeScreenRecentsItem(recents, context)(this) }
            item { HomeScreenDownloadsItem(nav)(this) }
            item { WeekStats(LibraryStore.weekStats(watch)) }
        }
    }
}

/** The active source: name, kind, counts, expiry, sync state. */
@Composable
fun HeroCard(source: PlaylistSource, isSyncing: Boolean, error: String?) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(AppColors.Hero).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                source.name, color = Color.White, style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (isSyncing) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        }
        Text(source.kind.title, color = Color.White.copy(alpha = 0.8f))
        Text(
            tr("%@ chaînes · %@ films · %@ séries", source.channelCount, source.movieCount, source.seriesCount),
            color = Color.White, fontWeight = FontWeight.SemiBold,
        )
        source.expiresAt?.let {
            Text(
                tr("Expire le %@", DateFormat.getDateInstance(DateFormat.LONG, AppSettings.locale).format(Date(it))),
                color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.bodySmall,
            )
        }
        if (isSyncing) Text(tr("Synchronisation…"), color = Color.White, style = MaterialTheme.typography.bodySmall)
        error?.let { Text(it, color = Color(0xFFFFE0E6), style = MaterialTheme.typography.bodySmall, maxLines = 3) }
    }
}

/** Shortcuts to the Live, Movies and Series tabs. */
@Composable
fun QuickActions(onTab: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        listOf(Tab.LIVE, Tab.MOVIES, Tab.SERIES).forEach { tab ->
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(14.dp))
                    .background(MaterialTheme.colorScheme.surfaceContainer)
                    .clickable { onTab(tab.route) }.padding(vertical = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(tab.icon, null, tint = MaterialTheme.colorScheme.primary)
                Text(tab.label, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}

/** A titled horizontal row of cards. */
@Composable
fun <T> MediaRow(
    title: String,
    subtitle: String?,
    items: List<T>,
    key: (T) -> Any,
    itemContent: @Composable (T) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            items(items, key = key) { itemContent(it) }
        }
    }
}

/** Poster card with a title, a subtitle and a live badge. */
@Composable
fun MediaCard(title: String, subtitle: String?, imageUrl: String?, isLive: Boolean, onClick: () -> Unit) {
    Column(Modifier.width(150.dp).clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick)) {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceContainer)) {
            RemoteImage(imageUrl, Icons.Filled.LiveTv, Modifier.fillMaxSize(), ContentScale.Crop)
            if (isLive) Box(Modifier.padding(6.dp)) { LiveBadge() }
        }
        Text(title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 6.dp))
        if (!subtitle.isNullOrBlank()) Text(subtitle, style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Hours watched on each of the last seven days. */
@Composable
fun WeekStats(days: List<Pair<String, Double>>) {
    val total = days.sumOf { it.second }
    val max = days.maxOf { it.second }.coerceAtLeast(0.01)
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceContainer).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(tr("Temps de visionnage cette semaine"), fontWeight = FontWeight.Bold)
        Text(tr("%@ h au total", String.format(AppSettings.locale, "%.1f", total)),
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(Modifier.fillMaxWidth().height(90.dp), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom) {
            days.forEach { (label, hours) ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(Modifier.width(18.dp).height((60 * hours / max).dp.coerceAtLeast(2.dp))
                        .clip(RoundedCornerShape(4.dp)).background(AppColors.Accent))
                    Spacer(Modifier.height(4.dp))
                    Text(label, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

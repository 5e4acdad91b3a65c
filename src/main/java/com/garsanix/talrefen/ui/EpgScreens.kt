/*
 * Builds the TV guide screens: a list of every guide channel with its current and next programme,
 * and one channel's full schedule grouped under day headers. Programme data comes from EpgStore
 * through rememberEpg, which is null while loading, and rememberNow supplies a clock that ticks
 * every 30 seconds. Rows, progress bars and highlights all read that shared clock, so they refresh
 * together when it changes. Playback goes through playContent, passing the guide's channel list as
 * the playlist when the channel belongs to it.
 */
package com.garsanix.talrefen.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.garsanix.talrefen.data.EpgStore
import com.garsanix.talrefen.data.MediaItem
import com.garsanix.talrefen.data.Playable
import com.garsanix.talrefen.data.Programme
import com.garsanix.talrefen.i18n.AppSettings
import com.garsanix.talrefen.i18n.tr
import com.garsanix.talrefen.Routes
import com.garsanix.talrefen.playContent
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.delay

@Composable
fun rememberNow(): Long {
    // Starts at the current time, then replaces it every 30 seconds; the loop ends when the
    // calling composable leaves composition, because produceState cancels its coroutine.
    val now by produceState(System.currentTimeMillis()) {
        while (true) { delay(30_000); value = System.currentTimeMillis() }
    }
    return now
}

@Composable
fun rememberEpg(channel: MediaItem?, full: Boolean = false): List<Programme>? {
    // Returns null until the load finishes, which lets callers tell "loading" apart from "no
    // programmes". A null channel gives an empty list. The load runs again when the channel id or
    // the full flag changes.
    val epg by produceState<List<Programme>?>(null, channel?.id, full) {
        value = channel?.let { EpgStore.get(it, full) } ?: emptyList()
    }
    return epg
}

/**
 * Uses the SHORT time style of AppSettings.locale, so the hour format follows that locale. The
 * time is shown in the device's default time zone.
 */
fun formatTime(millis: Long): String =
    DateFormat.getTimeInstance(DateFormat.SHORT, AppSettings.locale).format(Date(millis))

fun formatRange(programme: Programme): String = "${formatTime(programme.start)} – ${formatTime(programme.end)}"

/** "Today" / "Tomorrow" / "Yesterday" / otherwise a capitalized full date, in the app's locale. */
private fun dayLabel(millis: Long): String {
    // Both calendars use the device's default time zone and locale, so "same day" means the same
    // local calendar day.
    val day = Calendar.getInstance().apply { timeInMillis = millis }
    val today = Calendar.getInstance()
    // Compares year and day-of-year together, so the same day number in another year does not
    // match.
    fun sameDay(a: Calendar, b: Calendar) =
        a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    return when {
        sameDay(day, today) -> tr("Aujourd'hui")
        // Clones today so that the later checks still see the unshifted date. Calendar.add rolls
        // over years, so 31 December plus one day matches 1 January of the next year.
        sameDay(day, (today.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 1) }) -> tr("Demain")
        sameDay(day, (today.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }) -> tr("Hier")
        else -> {
            // Dates outside the three-day window use the FULL date style, with the first letter
            // upper-cased because some locales start it lower-case.
            val formatted = DateFormat.getDateInstance(DateFormat.FULL, AppSettings.locale).format(Date(millis))
            formatted.replaceFirstChar { it.uppercase() }
        }
    }
}

/** "12:00 · Live title" under a channel row (empty when EPG isn't loaded). */
@Composable
fun NowLine(channel: MediaItem, compact: Boolean = false) {
    // Draws nothing while the EPG is loading, and nothing again below when no programme is airing
    // now.
    val epg = rememberEpg(channel) ?: return
    val now = rememberNow()
    // Only the current programme is used here; the next one is discarded.
    val (current, _) = EpgStore.nowAndNext(epg, now)
    current ?: return
    Column(Modifier.padding(top = 2.dp)) {
        Text(
            "${formatTime(current.start)} · ${current.title}",
            style = MaterialTheme.typography.bodySmall,
            color = if (compact) Color.White.copy(alpha = 0.7f) else MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // Compact mode also drops the progress bar and uses translucent white text.
        if (!compact) {
            LinearProgressIndicator(
                progress = { current.progress(now) },
                modifier = Modifier.padding(top = 4.dp).fillMaxWidth(0.6f).height(3.dp)
                    .clip(RoundedCornerShape(2.dp)),
                drawStopIndicator = {},
            )
        }
    }
}

/** The whole guide: every TV channel with its current and next programme. */
@Composable
fun GuideScreen(nav: NavController) {
    val ctx = LocalContext.current
    // The channel list is read once and kept for this composition. Later changes to
    // GuideHolder.channels do not appear until the screen is composed again.
    val channels = remember { GuideHolder.channels }
    // A single clock for the whole screen, so every row's progress advances at the same moment.
    val now = rememberNow()
    Scaffold(
        topBar = { TopAppBar(title = { Text(tr("Guide TV")) }, navigationIcon = { BackNavigationIcon(nav) }) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        if (channels.isEmpty()) {
            EmptyState(Icons.Filled.Schedule, tr("Aucun programme disponible"), modifier = Modifier.padding(padding))
        } else {
            LazyColumn(
                Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                // Keys rows by channel id, which lets Compose keep each row's state when the list
                // shifts. LazyColumn requires these keys to be unique.
                items(channels, key = { it.id }) { channel ->
                    GuideRow(
                        channel, now,
                        onPlay = { playContent(ctx, Playable.Item(channel), channels) },
                        onSchedule = { nav.navigate(Routes.schedule(channel)) },
                    )
                }
            }
        }
    }
}

@Composable
private fun GuideRow(channel: MediaItem, now: Long, onPlay: () -> Unit, onSchedule: () -> Unit) {
    val epg = rememberEpg(channel)
    // A null EPG (still loading) is treated as empty here only to split it into current and next;
    // the when below still checks epg itself for null.
    val (current, next) = EpgStore.nowAndNext(epg ?: emptyList(), now)
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onPlay)
            .padding(start = 16.dp, top = 12.dp, end = 4.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
            RemoteImage(channel.imageUrl, Icons.Filled.Tv,
                Modifier.size(60.dp, 44.dp).padding(4.dp))
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The number and its spacer only appear when the channel has a number.
                channel.number?.let {
                    Text("$it", style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.width(6.dp))
                }
                Text(channel.name, fontWeight = FontWeight.SemiBold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
            }
            when {
                // Checked first, so a loading row never shows the "no programme" text.
                epg == null -> Text(tr("Chargement du guide…"), style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Shown only when loading has finished and nothing is airing or upcoming.
                current == null && next == null -> Text(tr("Pas de programme pour cette chaîne"),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                else -> {
                    current?.let {
                        Text("${formatRange(it)}  ${it.title}", style = MaterialTheme.typography.bodyMedium,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Progress is read through a lambda, so it is evaluated when drawn, using
                        // the row's clock value.
                        LinearProgressIndicator(progress = { it.progress(now) },
                            modifier = Modifier.padding(vertical = 4.dp).fillMaxWidth(0.7f).height(3.dp)
                                .clip(RoundedCornerShape(2.dp)),
                            drawStopIndicator = {})
                    }
                    next?.let {
                        Text("${tr("À suivre")} · ${formatTime(it.start)}  ${it.title}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
        IconButton(onClick = onSchedule) {
            Icon(Icons.Filled.Schedule, contentDescription = tr("Planning des programmes"))
        }
    }
}

/** One channel's full programme list. */
@Composable
fun ScheduleScreen(channel: MediaItem, nav: NavController) {
    val ctx = LocalContext.current
    // Requests the full schedule, which is loaded separately from the short guide data because
    // full is part of the load key.
    val epg = rememberEpg(channel, full = true)
    val now = rememberNow()
    val listState = rememberLazyListState()
    // Flat list of day headers (String) and programmes (Programme).
    val rows = remember(epg) {
        // Rebuilt only when the EPG list changes. Programmes keep EpgStore's order, and a header
        // is added whenever a programme's day label differs from the one before it. If a day came
        // back after another day, its header would appear twice.
        buildList {
            var lastDay = ""
            epg.orEmpty().forEach { p ->
                val day = dayLabel(p.start)
                if (day != lastDay) { lastDay = day; add(day) }
                add(p)
            }
        }
    }
    // Scroll to just before the first programme that hasn't ended yet.
    LaunchedEffect(rows) {
        // Reads the real clock rather than the 30-second clock, once for each new rows list.
        // Example: rows [Today, A (ended), B (airing)] gives idx 2, so the list scrolls to index 1
        // and A sits just above B.
        val idx = rows.indexOfFirst { it is Programme && it.end > System.currentTimeMillis() }
        // When idx is 0 the target is already at the top, and when it is -1 everything has ended;
        // in both cases no scroll happens.
        if (idx > 0) listState.scrollToItem((idx - 1).coerceAtLeast(0))
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RemoteImage(channel.imageUrl, Icons.Filled.Tv,
                            Modifier.size(36.dp))
                        Spacer(Modifier.width(10.dp))
                        Text(channel.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                },
                navigationIcon = { BackNavigationIcon(nav) },
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The guide is used as the playlist only when it contains this channel. Otherwise null
            // is passed, so a channel opened from elsewhere does not get an unrelated list.
            Button(
                onClick = {
                    val channels = GuideHolder.channels
                    val inGuide = channels.any { it.id == channel.id }
                    playContent(ctx, Playable.Item(channel), if (inGuide) channels else null)
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
                    .height(48.dp),
            ) {
                Icon(Icons.Filled.PlayArrow, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(tr("Regarder"))
            }
            Box(Modifier.fillMaxSize()) {
                when {
                    // Loading, empty and filled are separate states. An empty result shows the
                    // provider message rather than a blank list.
                    epg == null -> LoadingState(tr("Chargement du guide…"))
                    epg.isEmpty() -> EmptyState(Icons.Filled.Schedule, tr("Aucun programme disponible"),
                        tr("Le fournisseur ne donne pas de guide des programmes pour cette chaîne."))
                    else -> LazyColumn(state = listState, contentPadding = PaddingValues(bottom = 24.dp)) {
                        // Each row is either a day header (String) or a programme. No other type
                        // is added to rows, so the when covers every case.
                        items(rows.size) { i ->
                            when (val row = rows[i]) {
                                is String -> Text(row, style = MaterialTheme.typography.titleSmall,
                                    color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold,
                                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 18.dp, bottom = 6.dp))
                                is Programme -> ProgrammeRow(row, now)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ProgrammeRow(p: Programme, now: Long) {
    // Expansion is local to the row and starts collapsed.
    var expanded by remember { mutableStateOf(false) }
    val isNow = p.isNow(now)
    // Programmes whose end is at or before now are faded to half opacity. The airing one is tinted
    // instead, because isNow decides that separately.
    val past = p.end <= now
    Row(
        Modifier.fillMaxWidth()
            .clickable(enabled = p.description != null) { expanded = !expanded }
            .background(if (isNow) MaterialTheme.colorScheme.primary.copy(alpha = 0.1f) else Color.Transparent)
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .alpha(if (past) 0.5f else 1f)
            .animateContentSize(),
        verticalAlignment = Alignment.Top,
    ) {
        // A fixed 64 dp width keeps the titles lined up whatever the time string's length.
        Text(formatTime(p.start), modifier = Modifier.width(64.dp),
            color = if (isNow) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (isNow) {
                    LiveBadge()
                    Spacer(Modifier.width(8.dp))
                }
                // The title has no line limit, so long titles wrap instead of being cut off.
                Text(p.title, fontWeight = if (isNow) FontWeight.Bold else FontWeight.Medium)
            }
            if (isNow) {
                LinearProgressIndicator(progress = { p.progress(now) },
                    modifier = Modifier.fillMaxWidth(0.8f).height(3.dp).clip(RoundedCornerShape(2.dp)),
                    drawStopIndicator = {})
            }
            // The description is clamped to two lines with an ellipsis until the row is expanded.
            p.description?.let {
                Text(it, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = if (expanded) Int.MAX_VALUE else 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

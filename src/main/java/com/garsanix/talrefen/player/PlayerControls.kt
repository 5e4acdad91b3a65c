/*
 * Draws the controls over the video and the side list of channels, and tracks the player's playing
 * state, its tracks and the time actually watched. PlayerScreenListener turns ExoPlayer callbacks
 * into Compose state and is passed down through LocalPlayerScreen, which ControlsOverlay and
 * TracksButton read. playerOverlay and channelRow take an explicit composer and changed value and
 * are reached through the PlayerOverlay and ChannelRow objects. The overlay shows ControlsOverlay,
 * plus ChannelsPanel when itemCount is positive. trackChoices lists audio and text tracks, and
 * selectTrack forces one of them for its type.
 */
package com.garsanix.talrefen.player

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.garsanix.talrefen.data.LibraryStore
import com.garsanix.talrefen.data.MediaItem
import com.garsanix.talrefen.i18n.tr
import com.talrefen.tv.focusClickable
import java.util.Locale
import kotlinx.coroutines.delay

/** Suit le lecteur pour l'écran : lecture en cours, pistes, et le temps réellement regardé. */
class PlayerScreenListener(val player: ExoPlayer) : Player.Listener {
    /**
     * Held as Compose state so the play/pause icon follows the player, and only this listener
     * writes it.
     */
    var isPlaying by mutableStateOf(false)
        private set
    var tracks by mutableStateOf(Tracks.EMPTY)
        private set
    /**
     * Elapsed-realtime start of the current playing stretch, meaningful only while isPlaying is
     * true.
     */
    private var playingSince = 0L

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // elapsedRealtime is monotonic and ignores wall-clock changes, so the difference is a real
        // duration.
        val now = SystemClock.elapsedRealtime()
        // Watch time is added only when playback goes from true to false, in seconds. For example,
        // playing from 10 000 ms to 25 500 ms adds 15.5, and a false that follows false adds
        // nothing.
        if (isPlaying) playingSince = now
        else if (this.isPlaying) LibraryStore.addWatchTime((now - playingSince) / 1000.0)
        // The field is updated after the check, so the check above sees the previous value.
        this.isPlaying = isPlaying
    }

    /**
     * Replaces the whole snapshot, and the track menu recomputes its choices from it.
     */
    override fun onTracksChanged(tracks: Tracks) {
        this.tracks = tracks
    }
}

/** Le lecteur de l'écran, pour les commandes. */
internal val LocalPlayerScreen = staticCompositionLocalOf<PlayerScreenListener> { error("PlayerScreen") }

/** Pistes audio et/ou sous-titres de [tracks]. */
fun trackChoices(tracks: Tracks, filter: TracksFilter): List<TrackChoice> =
    tracks.groups.withIndex().flatMap { (g, group) ->
        val wanted = when (filter) {
            TracksFilter.AUDIO -> group.type == C.TRACK_TYPE_AUDIO
            TracksFilter.TEXT -> group.type == C.TRACK_TYPE_TEXT
            TracksFilter.BOTH -> group.type == C.TRACK_TYPE_AUDIO || group.type == C.TRACK_TYPE_TEXT
        }
        // Every track of a wanted group is listed. Its id joins the group and track indexes, for
        // example "1-0" for the first track of the second group.
        if (!wanted) emptyList() else (0 until group.length).map { i ->
            val format = group.getTrackFormat(i)
            // The name falls back from the label, to the language's display name in the device
            // locale, to the one-based group number. For example, a third group with neither label
            // nor language becomes track 3.
            val name = format.label ?: format.language?.let { Locale.forLanguageTag(it).displayLanguage } ?: tr("Piste %@", g + 1)
            // g counts all groups, including those filtered out, so an id is the same whichever
            // filter produced it.
            TrackChoice("$g-$i", name, group.mediaTrackGroup, i, group.isTrackSelected(i))
        }
    }

/** Impose la piste [choice] pour son type. */
fun Player.selectTrack(choice: TrackChoice) {
    // Overriding by type replaces only an earlier override of the same type, so picking an audio
    // track keeps the subtitle choice.
    trackSelectionParameters = trackSelectionParameters.buildUpon()
        .setOverrideForType(TrackSelectionOverride(choice.group, choice.index)).build()
}

private fun formatTime(ms: Long): String {
    // Milliseconds are truncated to whole seconds, and hours appear only from one hour up. For
    // example, 3 725 000 ms gives 1:02:05 and 65 000 ms gives 1:05.
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** Commandes par-dessus la vidéo (appelées par [PlayerOverlay]). */
fun playerOverlay(
    showControls: Boolean, isFullscreen: Boolean, isLive: Boolean, primaryColor: Long, secondaryColor: Long,
    title: String, subtitle: String, focusRequester: FocusRequester, nextFocusRequester: FocusRequester,
    onBack: () -> Unit, onSelect: (Int) -> Unit, onSeek: (Long) -> Unit, onPlayPause: () -> Unit,
    onToggleFullscreen: () -> Unit, onHide: () -> Unit, selectedIndex: Int, itemCount: Int,
    composer: Composer, changed: Int,
) {
    // Nothing is drawn when showControls is false. The channel panel appears only together with
    // the controls and only for a positive itemCount.
    val content: @Composable () -> Unit = {
        if (showControls) {
            ControlsOverlay(isFullscreen, isLive, Color(primaryColor.toULong()), Color(secondaryColor.toULong()), title, subtitle,
                focusRequester, onBack, onSeek, onPlayPause, onToggleFullscreen, onHide)
            if (itemCount > 0) ChannelsPanel(selectedIndex, primaryColor, secondaryColor, nextFocusRequester, onSelect)
        }
    }
    // The content runs with the composer and changed value that the caller passed in.
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, changed)
}

@Composable
private fun ControlsOverlay(
    isFullscreen: Boolean, isLive: Boolean, primary: Color, secondary: Color, title: String, subtitle: String,
    focusRequester: FocusRequester, onBack: () -> Unit, onSeek: (Long) -> Unit, onPlayPause: () -> Unit,
    onToggleFullscreen: () -> Unit, onHide: () -> Unit,
) {
    // Reads the listener that PlayerScreen provides. Outside that provider, the default fails with
    // an error.
    val screen = LocalPlayerScreen.current
    // Local copies that are polled from the player. Dragging the slider writes position directly,
    // so the thumb moves before the next poll.
    var position by remember { mutableLongStateOf(0L) }
    var duration by remember { mutableLongStateOf(0L) }
    // Live content skips polling, so position and duration stay 0 and the seek controls are
    // hidden.
    if (!isLive) LaunchedEffect(screen) {
        while (true) {
            position = screen.player.currentPosition
            // Media3 reports an unknown duration as a negative value (C.TIME_UNSET), which is
            // clamped to 0 here.
            duration = screen.player.duration.coerceAtLeast(0L)
            // Polls every half second while the overlay is shown, and the loop ends when the
            // controls leave the composition.
            delay(500)
        }
    }
    // Tapping the dim backdrop hides the controls, while the buttons on top take their own clicks.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f))
            .clickable(remember { MutableInteractionSource() }, null, onClick = onHide),
    ) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("Retour"), tint = Color.White) }
            Column(Modifier.weight(1f)) {
                Text(title, color = Color.White, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (subtitle.isNotEmpty()) Text(subtitle, color = secondary, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            }
            // Draws nothing when the current tracks offer no audio or text choice.
            TracksButton(screen)
            IconButton(onClick = onToggleFullscreen) {
                Icon(if (isFullscreen) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen, tr("Plein écran"), tint = Color.White)
            }
        }
        Row(Modifier.align(Alignment.Center), verticalAlignment = Alignment.CenterVertically) {
            // Steps back 10 s, clamped at 0, so from 7 000 ms it seeks to 0.
            if (!isLive) IconButton(onClick = { onSeek((position - 10_000).coerceAtLeast(0L)) }) {
                Icon(Icons.Filled.Replay10, tr("Reculer de 10 s"), tint = Color.White)
            }
            // The screen's focusRequester is attached to the play/pause button, so requesting it
            // focuses this button.
            IconButton(onClick = onPlayPause, modifier = Modifier.size(72.dp).focusRequester(focusRequester)) {
                Icon(if (screen.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    if (screen.isPlaying) tr("Pause") else tr("Lecture"), tint = Color.White, modifier = Modifier.size(48.dp))
            }
            if (!isLive) IconButton(onClick = { onSeek(position + 10_000) }) {
                Icon(Icons.Filled.Forward10, tr("Avancer de 10 s"), tint = Color.White)
            }
        }
        if (!isLive) Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp)) {
            // The upper bound of the range is at least 1, so an unknown duration still gives a
            // valid range. For example, a duration of 0 gives 0f..1f, and the value is capped to
            // 0.
            Slider(
                value = position.toFloat().coerceAtMost(duration.toFloat()),
                onValueChange = { position = it.toLong(); onSeek(it.toLong()) },
                valueRange = 0f..duration.coerceAtLeast(1L).toFloat(),
                colors = SliderDefaults.colors(thumbColor = primary, activeTrackColor = primary),
            )
            Row {
                Text(formatTime(position), color = Color.White, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.weight(1f))
                Text(formatTime(duration), color = Color.White, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun TracksButton(screen: PlayerScreenListener) {
    // Choices are recomputed from the latest tracks on each recomposition.
    if (trackChoices(screen.tracks, TracksFilter.BOTH).isEmpty()) return
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) { Icon(Icons.Filled.Subtitles, tr("Audio et sous-titres"), tint = Color.White) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Audio and subtitles get separate headed sections, and an empty section is skipped.
            listOf(TracksFilter.AUDIO to tr("Audio"), TracksFilter.TEXT to tr("Sous-titres")).forEach { (filter, label) ->
                val choices = trackChoices(screen.tracks, filter)
                if (choices.isNotEmpty()) {
                    Text(label, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
                    // Choosing a track overrides it for its type and closes the menu. The check
                    // mark follows the selection state reported in the tracks.
                    choices.forEach { choice ->
                        DropdownMenuItem(
                            text = { Text(choice.name) },
                            onClick = { screen.player.selectTrack(choice); open = false },
                            leadingIcon = { if (choice.selected) Icon(Icons.Filled.Check, null) },
                        )
                    }
                }
            }
        }
    }
}

/** Liste des chaînes de [PlaybackQueue], la chaîne en cours sélectionnée. */
@Composable
private fun ChannelsPanel(selectedIndex: Int, primaryColor: Long, secondaryColor: Long, focusRequester: FocusRequester, onSelect: (Int) -> Unit) {
    // Reads the same queue that PlayerScreen indexes, so the positions here match the index
    // onSelect receives.
    val channels = PlaybackQueue.channels
    // Maps an item back to its position with indexOf, so for duplicate equal items the first index
    // is used.
    val pick: (MediaItem) -> Unit = { onSelect(channels.indexOf(it)) }
    // The key function returns each item's id, so rows keep their state when the list changes.
    @Suppress("UNCHECKED_CAST")
    val key = ChannelsPanelItemKeyLambda({ _, item -> (item as MediaItem).id }, channels) as (Int) -> Any
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
        // A fixed-width column on the right. It starts scrolled to the selected channel, or to the
        // top when none is selected, since -1 becomes 0.
        LazyColumn(
            Modifier.width(240.dp).fillMaxHeight().padding(top = 64.dp).background(Color.Black.copy(alpha = 0.6f)),
            state = rememberLazyListState(selectedIndex.coerceAtLeast(0)),
        ) {
            items(channels.size, key = key, contentType = ChannelsPanelContentTypeLambda(channels)) { index ->
                val select = ChannelsPanelSelectAction(pick, channels[index])
                // Only the selected row gets the focus requester, so requesting it focuses the
                // current channel. Click and long press both select the row's item.
                val row = ChannelRow(index == selectedIndex, primaryColor, secondaryColor, focusRequester,
                    onKeyEvent = {}, onClick = { select() }, onLongPress = select, onFocus = {}, index = index)
                @Suppress("UNCHECKED_CAST")
                (row as @Composable () -> Unit)()
            }
        }
    }
}

/** Une ligne de la liste des chaînes (appelée par [ChannelRow]). */
fun channelRow(
    isSelected: Boolean, primaryColor: Long, secondaryColor: Long, focusRequester: FocusRequester,
    onKeyEvent: (Any?) -> Unit, onClick: (Any?) -> Unit, onLongPress: () -> Unit, onFocus: () -> Unit, index: Int,
    composer: Composer, changed: Int,
) {
    // Looks up the item by index in the live queue each time the content runs.
    val content: @Composable () -> Unit = {
        val item = PlaybackQueue.channels[index]
        val base = if (isSelected) Modifier.focusRequester(focusRequester) else Modifier
        Row(
            base.fillMaxWidth()
                .background(if (isSelected) Color(primaryColor.toULong()).copy(alpha = 0.35f) else Color.Transparent)
                .onFocusChanged { if (it.isFocused) onFocus() }
                .onKeyEvent { onKeyEvent(it); false }
                .focusClickable(onLongClick = onLongPress) { onClick(index) }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows the item's own number, or else its one-based position, so index 4 without a
            // number shows 5.
            Text((item.number ?: (index + 1)).toString(), color = Color(secondaryColor.toULong()), modifier = Modifier.width(40.dp))
            Text(item.name, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis,
                fontWeight = if (isSelected) FontWeight.Bold else null)
        }
    }
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, changed)
}

/*
 * Opens a full-screen player for one Playable that arrives in the Intent as JSON, and drives an
 * ExoPlayer from a Compose screen. PlayerScreen keeps the current playable and a phase (loading,
 * playing or failed). Each time the playable changes, play gets links and headers from
 * candidateUrls. It then tries the links in order through awaitReady until one becomes ready, or
 * hands the first link to another app when the external engine is chosen. The screen draws the
 * video, the phase message and the overlay of controls and channels, and ties the player's pause
 * and release to the lifecycle.
 */
package com.garsanix.talrefen.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.garsanix.talrefen.data.IptvException
import com.garsanix.talrefen.data.LibraryStore
import com.garsanix.talrefen.data.Playable
import com.garsanix.talrefen.data.id
import com.garsanix.talrefen.data.isLive
import com.garsanix.talrefen.data.sourceId
import com.garsanix.talrefen.data.subtitle
import com.garsanix.talrefen.data.title
import com.garsanix.talrefen.download.DownloadState
import com.garsanix.talrefen.download.DownloadStore
import com.garsanix.talrefen.i18n.AppSettings
import com.garsanix.talrefen.i18n.AspectMode
import com.garsanix.talrefen.i18n.PlayerEngine
import com.garsanix.talrefen.i18n.tr
import com.garsanix.talrefen.ui.TalreFenTheme
import com.talrefen.tv.openLink
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import androidx.media3.common.MediaItem as Media3Item

/** Lecteur plein écran : direct, films et épisodes. */
class PlayerActivity : ComponentActivity() {
    companion object {
        private const val EXTRA_PLAYABLE = "playable"

        /**
         * The playable is written as JSON under EXTRA_PLAYABLE, and onCreate reads it back with
         * the same serializer, so both sides must keep using Playable.serializer().
         */
        fun start(context: Context, playable: Playable) {
            val intent = Intent(context, PlayerActivity::class.java)
                .putExtra(EXTRA_PLAYABLE, Json.encodeToString(Playable.serializer(), playable))
            // Hors d'une activité, Android exige une nouvelle tâche.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is required: if the activity starts without going through start, the extra is
        // null and the !! throws.
        val playable = Json.decodeFromString(Playable.serializer(), intent.getStringExtra(EXTRA_PLAYABLE)!!)
        // finish is passed as onBack, so both the back button and handing playback to an external
        // app close the activity.
        setContent { TalreFenTheme { PlayerScreen(playable, onBack = ::finish) } }
    }
}

/** Liens à essayer et en-têtes HTTP : le fichier d'un téléchargement terminé, sinon ceux du fournisseur. */
private suspend fun candidateUrls(context: Context, playable: Playable, external: Boolean): Pair<List<String>, Map<String, String>> {
    // Un fichier local ne se confie pas à une autre application (file:// refusé par Android).
    val record = DownloadStore.records.value.firstOrNull { it.id == playable.id && it.state == DownloadState.COMPLETED }
    // A completed record whose file has since been deleted fails the exists() check below, so
    // playback falls back to the provider links.
    val file = record?.fileName?.let { File(File(context.filesDir, "downloads"), it) }
    if (!external && file != null && file.exists()) return listOf(Uri.fromFile(file).toString()) to emptyMap()
    // An IptvException thrown while getting the provider or its links is caught in play and
    // becomes a failed phase.
    val provider = LibraryStore.provider(playable.sourceId)
    return provider.streamUrls(playable) to provider.playbackHeaders
}

/** Prépare [source] et attend qu'il soit prêt (true) ou en erreur (false). */
private suspend fun ExoPlayer.awaitReady(source: MediaSource): Boolean = suspendCancellableCoroutine { cont ->
    val listener = PlaybackReadyListener(cont, this)
    // The listener is registered before the source is set and prepared, so an event raised during
    // preparation reaches it.
    addListener(listener)
    cont.invokeOnCancellation(RemoveListenerOnCancel(this, listener))
    // setMediaSource replaces the source left by the previous attempt, so each link in play's loop
    // starts fresh.
    setMediaSource(source)
    prepare()
}

/** Essaie chaque lien dans l'ordre ; la phase finale est renvoyée. */
private suspend fun play(context: Context, player: ExoPlayer, playable: Playable, onPhase: (Phase) -> Unit, onExternal: () -> Unit): Phase {
    // The engine setting is read once per call, so a change takes effect the next time the
    // playable changes.
    val external = AppSettings.playerEngine == PlayerEngine.EXTERNAL
    val (urls, headers) = try {
        candidateUrls(context, playable, external)
    } catch (e: IptvException) {
        // A null exception message becomes an empty string, so the failed phase can show no text.
        return Phase.Failed(e.message.orEmpty())
    }
    if (external) {
        // Only the first link goes to the external app, and urls.first() throws if the list is
        // empty.
        openLink(context, urls.first())
        // onExternal is the screen's onBack, so the activity closes once the link is handed off,
        // and Playing is returned although the built-in player never starts.
        onExternal()
        return Phase.Playing
    }
    // The provider headers go with every request, and a User-Agent entry, if present, also becomes
    // the agent. Cross-protocol redirects let a link move between http and https.
    val http = DefaultHttpDataSource.Factory().setDefaultRequestProperties(headers).setUserAgent(headers["User-Agent"])
        .setAllowCrossProtocolRedirects(true)
    val factory = DefaultMediaSourceFactory(DefaultDataSource.Factory(context, http))
    // playWhenReady is set before any prepare, so with autoPlay off the first ready link loads but
    // stays paused.
    player.playWhenReady = AppSettings.autoPlay
    for ((index, url) in urls.withIndex()) {
        // The counter is one-based: with three links, the second attempt shows 2/3.
        onPhase(Phase.Loading(tr("Connexion au flux (%@/%@)…", index + 1, urls.size)))
        // The first link that becomes ready wins, and a link that reports an error moves the loop
        // on to the next one.
        if (player.awaitReady(factory.createMediaSource(Media3Item.fromUri(url)))) return Phase.Playing
    }
    // Reached when every link failed, or when the list was empty.
    return Phase.Failed(tr("Impossible de lire ce contenu : aucun lien n'a répondu."))
}

/**
 * Each aspect setting maps to one PlayerView resize mode, and the AndroidView update block applies
 * it again on each recomposition.
 */
private fun AspectMode.resizeMode(): Int = when (this) {
    AspectMode.FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
    AspectMode.FILL -> AspectRatioFrameLayout.RESIZE_MODE_FILL
    AspectMode.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
}

/** Vidéo, message de phase, commandes et liste des chaînes. */
@Composable
fun PlayerScreen(start: Playable, onBack: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Starts as the launched playable. Selecting a channel replaces it, which restarts the
    // LaunchedEffect keyed on it.
    var playable by remember { mutableStateOf(start) }
    var phase by remember { mutableStateOf<Phase>(Phase.Loading(tr("Chargement…"))) }
    var showControls by remember { mutableStateOf(true) }
    var isFullscreen by remember { mutableStateOf(true) }
    // One player serves the whole screen and is reused across channels. It is released only when
    // the lifecycle effect is disposed.
    val player = remember { ExoPlayer.Builder(context).build() }
    val listener = remember { PlayerScreenListener(player) }
    val focusRequester = remember { FocusRequester() }
    val nextFocusRequester = remember { FocusRequester() }

    // On ON_STOP the player only pauses and keeps its state. Leaving the composition removes the
    // observer and releases the player through PlayerLifecycleDisposable.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) player.pause() }
        lifecycleOwner.lifecycle.addObserver(observer)
        PlayerLifecycleDisposable(lifecycleOwner, observer, player)
    }
    DisposableEffect(player) {
        player.addListener(listener)
        PlayerListenerDisposable(player, listener)
    }
    // Keyed on playable, so choosing another channel cancels the running play call and starts a
    // new one, after first resetting the message to loading.
    LaunchedEffect(playable) {
        phase = Phase.Loading(tr("Chargement…"))
        // Intermediate phases arrive through the callback, and the returned value is the final
        // one.
        phase = play(context, player, playable, { phase = it }, onBack)
    }
    LaunchedEffect(isFullscreen) {
        // The cast requires the context to be an Activity, which holds when PlayerActivity shows
        // this screen.
        val window = (context as Activity).window
        val bars = WindowCompat.getInsetsController(window, window.decorView)
        if (isFullscreen) bars.hide(WindowInsetsCompat.Type.systemBars()) else bars.show(WindowInsetsCompat.Type.systemBars())
    }
    // Les commandes se cachent seules quelques secondes après le début de la lecture.
    LaunchedEffect(showControls, phase) {
        // Keyed on both values, so each toggle or new phase restarts the five-second timer. While
        // loading or failed, nothing hides the controls automatically.
        if (showControls && phase == Phase.Playing) { delay(5_000); showControls = false }
    }

    val channels = PlaybackQueue.channels
    // Gives -1 when the playable is not in the queue, so no row is highlighted and the panel opens
    // at the top.
    val selectedIndex = channels.indexOfFirst { it.id == playable.id }
    val colors = MaterialTheme.colorScheme
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .clickable(remember { MutableInteractionSource() }, null) { showControls = !showControls },
    ) {
        AndroidView(
            factory = { PlayerView(it).apply { useController = false; this.player = player } },
            update = { it.resizeMode = AppSettings.aspectMode.resizeMode() },
            modifier = Modifier.fillMaxSize(),
        )
        // Loading shows a spinner and failure shows an error icon above the message. Nothing is
        // drawn over the video while playing.
        when (val p = phase) {
            is Phase.Loading -> PhaseMessage(p.message, failed = false)
            is Phase.Failed -> PhaseMessage(p.message, failed = true)
            Phase.Playing -> Unit
        }
        CompositionLocalProvider(LocalPlayerScreen provides listener) {
            // The controls are forced visible whenever the phase is not Playing, so back and the
            // channel list stay reachable during loading or after a failure. The object holds
            // fixed values, so each recomposition builds a new one with the current state. A
            // selection records the play and swaps the playable, and the list gets items only for
            // live content.
            val overlay = PlayerOverlay(
                showControls || phase != Phase.Playing, isFullscreen, playable.isLive,
                colors.primary.value.toLong(), colors.secondary.value.toLong(),
                playable.title, playable.subtitle.orEmpty(), focusRequester, nextFocusRequester,
                onBack,
                onSelect = { index ->
                    val next = Playable.Item(channels[index])
                    LibraryStore.recordPlay(next)
                    playable = next
                },
                onSeek = { player.seekTo(it) },
                onPlayPause = { if (player.isPlaying) player.pause() else player.play() },
                onToggleFullscreen = { isFullscreen = !isFullscreen },
                onHide = { showControls = false },
                selectedIndex = selectedIndex,
                itemCount = if (playable.isLive) channels.size else 0,
            )
            @Suppress("UNCHECKED_CAST")
            (overlay as @Composable () -> Unit)()
        }
    }
}

@Composable
private fun PhaseMessage(message: String, failed: Boolean) {
    // Centers an indicator above the message, and failed picks the error icon instead of the
    // spinner.
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (failed) Icon(Icons.Filled.ErrorOutline, null, tint = MaterialTheme.colorScheme.error)
        else CircularProgressIndicator(color = Color.White)
        Text(message, color = Color.White, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 16.dp))
    }
}

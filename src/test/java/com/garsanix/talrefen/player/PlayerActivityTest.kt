/*
 * Plays content through PlayerActivity against a separate Java process that serves IPTV endpoints.
 * That process prints a "listening" line first and then one log line per request, with the path,
 * user agent and status. Each test adds a source, starts playback with the intent that playContent
 * sends, and then advances both the Robolectric main looper and the manual Compose clock while
 * polling. The checks cover on-screen text, the logged requests, recents, watch time, failure
 * messages, hand-off to an external player, and playback of a completed download.
 */
package com.garsanix.talrefen.player

import android.content.Intent
import android.os.Looper.getMainLooper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garsanix.talrefen.data.ContentType
import com.garsanix.talrefen.data.LibraryStore
import com.garsanix.talrefen.data.M3uProvider
import com.garsanix.talrefen.data.MediaItem
import com.garsanix.talrefen.data.Playable
import com.garsanix.talrefen.data.PlaylistSource
import com.garsanix.talrefen.data.SourceKind
import com.garsanix.talrefen.download.DownloadState
import com.garsanix.talrefen.download.DownloadStore
import com.garsanix.talrefen.i18n.AppSettings
import com.garsanix.talrefen.i18n.PlayerEngine
import com.garsanix.talrefen.playContent
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.Collections
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr")
class PlayerActivityTest {
    companion object {
        /**
         * One child process shared by all tests in the class, destroyed after the last one.
         */
        private lateinit var stub: Process
        /**
         * Filled from a background reader thread while tests read it, hence the synchronized list;
         * it is cleared after each test.
         */
        private val log: MutableList<String> = Collections.synchronizedList(mutableListOf())
        private var base = ""

        @BeforeClass @JvmStatic
        fun startStub() {
            // Opening and closing a ServerSocket on port 0 gives a free port for the child process
            // to bind.
            val port = ServerSocket(0).use { it.localPort }
            base = "http://127.0.0.1:$port"
            // Runs the source file directly with the JVM that runs the tests, passing the port;
            // stderr is merged into the same stream.
            stub = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/IptvServer.java", "$port")
                .redirectErrorStream(true).start()
            val lines = stub.inputStream.bufferedReader()
            // Blocks until the first line arrives, so no test sends a request before the server is
            // ready.
            check(lines.readLine().contains("listening"))
            // A daemon thread, so the reader does not keep the JVM alive after the tests.
            Thread { lines.forEachLine { log.add(it) } }.apply { isDaemon = true }.start()
        }

        @AfterClass @JvmStatic
        fun stopStub() { stub.destroy() }
    }

    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Null until a test calls play; close() only closes a scenario that exists.
     */
    private var scenario: ActivityScenario<PlayerActivity>? = null
    private lateinit var activity: PlayerActivity

    @After
    fun close() { scenario?.close(); log.clear() }

    private fun source(kind: SourceKind): PlaylistSource {
        // The M3U source carries its credentials in the URL query. The Xtream source gets the base
        // and username, with the password passed separately to add.
        val source = if (kind == SourceKind.M3U) PlaylistSource(name = "M3U", kind = kind, url = "$base/get.php?username=demo&password=demo123")
        else PlaylistSource(name = "Xtream", kind = kind, url = base, username = "demo")
        LibraryStore.add(source, "demo123", null)
        return source
    }

    /**
     * For M3U the payload is the full stream URL. For Xtream it is only the stream id, from which
     * the provider builds candidate URLs.
     */
    private fun live(source: PlaylistSource, id: Int, name: String) = MediaItem(source.id, ContentType.LIVE, "$id", name,
        payload = if (source.kind == SourceKind.M3U) "$base/live/demo/demo123/$id.ts" else "$id")

    /** Joue comme playContent, puis lance l'activité avec l'Intent de start(). */
    private fun play(playable: Playable, channels: List<MediaItem>? = null) {
        // playContent starts the activity from the application context, Robolectric records that
        // intent, and the scenario launches from it.
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        playContent(app, playable, channels)
        scenario = ActivityScenario.launch<PlayerActivity>(shadowOf(app).nextStartedActivity).onActivity { activity = it }
    }

    /** Horloge de Compose à la main : les commandes ne se cachent pas pendant le test. */
    @Before
    fun manualClock() { compose.mainClock.autoAdvance = false }

    /** Le lecteur attend sur l'horloge de Robolectric (reprises HLS), l'écran sur celle de Compose : on avance les deux. */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(30_000) {
        // Each poll advances the looper by 200 ms and the Compose clock by one frame before
        // checking.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200))
        compose.mainClock.advanceTimeByFrame()
        condition()
    }

    private fun waitFor(matcher: SemanticsMatcher) = waitUntil { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Log lines whose text contains the given path.
     */
    private fun requests(path: String) = log.filter { it.contains(path) }

    @Test
    fun m3uLiveChannelPlaysWithProviderHeaders_andPanelSwitchesChannel() {
        val source = source(SourceKind.M3U)
        val info = live(source, 101, "France Info")
        val sport = live(source, 103, "Sport Été")
        play(Playable.Item(info), listOf(info, sport))
        waitFor(hasContentDescription("Pause"))
        compose.onNodeWithText("En direct").assertTextContains("France Info")
        // Each logged request for channel 101 must carry the user agent used for this M3U source.
        assertTrue(requests("/live/demo/demo123/101.ts").let { it.isNotEmpty() && it.all { "UA=\"VLC/3.0.20 LibVLC/3.0.20\"" in it } })
        // Live content shows no seek controls.
        compose.onNodeWithContentDescription("Avancer de 10 s").assertDoesNotExist()
        compose.onNodeWithText("Sport Été").performClick()
        // Tapping the other channel in the panel must request its stream.
        waitUntil { requests("/live/demo/demo123/103.ts").isNotEmpty() }
        waitFor(hasContentDescription("Pause"))
        compose.onNodeWithText("En direct").assertTextContains("Sport Été")
        // Recents are newest first: the channel switched to comes before the first one.
        assertEquals(Playable.Item(sport), LibraryStore.recents.value.first())
        assertEquals(Playable.Item(info), LibraryStore.recents.value[1])
    }

    @Test
    fun xtreamLiveTriesTsAfterBrokenHls() {
        play(Playable.Item(live(source(SourceKind.XTREAM), 102, "Info Monde FR")))
        waitFor(hasContentDescription("Pause"))
        val tried = requests("/live/demo/demo123/102.").distinct()
        // Xtream live tries .m3u8 first, which returns 404 here, then .ts, which returns 200. Both
        // requests carry the app's own user agent.
        assertEquals(listOf("102.m3u8 UA=\"TalreFen/1.0 (Android)\" -> 404", "102.ts UA=\"TalreFen/1.0 (Android)\" -> 200"),
            tried.map { it.substringAfter("demo123/") })
    }

    @Test
    fun movieShowsSeekControls_andWatchTimeGrows() {
        val source = source(SourceKind.XTREAM)
        play(Playable.Item(MediaItem(source.id, ContentType.MOVIE, "201", "Le Fromage Français", payload = "201", containerExtension = "mp4")))
        waitFor(hasContentDescription("Pause"))
        compose.onNodeWithContentDescription("Avancer de 10 s").assertExists()
        compose.onNodeWithContentDescription("Reculer de 10 s").assertExists()
        // Two seconds of looper time pass before the activity is brought down to CREATED, and the
        // watch time recorded by then must total at least one second.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
        scenario!!.moveToState(Lifecycle.State.CREATED)
        assertTrue(LibraryStore.watchSeconds.value.values.sum() >= 1.0)
    }

    @Test
    fun deadChannelFailsWithMessage_andBackCloses() {
        play(Playable.Item(live(source(SourceKind.XTREAM), 105, "Chaîne Fermée")))
        waitFor(hasText("Impossible de lire ce contenu : aucun lien n'a répondu."))
        // All three candidates are tried in order before the failure message is shown.
        assertEquals(listOf("105.m3u8", "105.ts", "105"), requests("/105").map { it.substringAfter("demo123/").substringBefore(' ') }.distinct())
        compose.onNodeWithContentDescription("Retour").performClick()
        // Retour finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unknownSourceFails_andExternalEngineHandsTheUrlOver() {
        // The source id "gone" is not in LibraryStore, so playback fails with a message.
        play(Playable.Item(MediaItem("gone", ContentType.LIVE, "1", "Ailleurs", payload = "$base/x.ts")))
        waitFor(hasText("Cette source n'existe plus."))
        scenario!!.close()
        // With the external engine the activity finishes and sends an ACTION_VIEW intent carrying
        // the stream URL.
        AppSettings.playerEngine = PlayerEngine.EXTERNAL
        val source = source(SourceKind.M3U)
        play(Playable.Item(live(source, 101, "France Info")))
        waitUntil { activity.isFinishing }
        val view = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "$base/live/demo/demo123/101.ts", view.action to view.dataString)
    }

    @Test
    fun completedDownloadPlaysFromItsFileWithServerStopped() {
        // The server has a single response queued, holding the clip's bytes, which is used up by
        // the download.
        val server = MockWebServer().apply { enqueue(MockResponse().setBody(Buffer().write(File("stubs/Media/clip.mp4").readBytes()))) }
        val movie = Playable.Item(MediaItem("s", ContentType.MOVIE, "9", "Hors ligne", payload = server.url("/9.mp4").toString()))
        runBlocking { DownloadStore.enqueue(ApplicationProvider.getApplicationContext(), movie, M3uProvider("s", "")) }
        waitUntil { DownloadStore.records.value.single().state == DownloadState.COMPLETED }
        // The server is shut down before playing, so the player can only succeed by reading the
        // downloaded file.
        server.shutdown()
        play(movie)
        waitFor(hasContentDescription("Pause"))
    }
}

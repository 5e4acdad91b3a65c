/*
 * Runs DownloadStore against a MockWebServer that serves a fixed 100,000-byte body in throttled
 * chunks and honours Range requests. The tests cover progress and pause in the UI, resume after
 * re-initialisation, HTTP failure, deletion, refusal of live content and the Wi-Fi-only wait.
 * Records are read from DownloadStore.records with ids of the form "source|TYPE|itemId". Files are
 * read from filesDir/downloads under each record's fileName. The Range headers the server sees are
 * kept so a resume's offset can be checked.
 */
package com.garsanix.talrefen.download

import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.lifecycleScope
import com.garsanix.talrefen.MainActivity
import com.garsanix.talrefen.data.ContentType
import com.garsanix.talrefen.data.Episode
import com.garsanix.talrefen.data.LibraryStore
import com.garsanix.talrefen.data.M3uProvider
import com.garsanix.talrefen.data.MediaItem
import com.garsanix.talrefen.data.Playable
import com.garsanix.talrefen.data.PlaylistSource
import com.garsanix.talrefen.data.SourceKind
import com.garsanix.talrefen.i18n.Session
import com.garsanix.talrefen.ui.DownloadActions
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr")
class DownloadStoreTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val server = MockWebServer()
    /**
     * Each byte is (index·31) mod 251, so a resume that starts at the wrong offset produces a
     * different array and fails assertArrayEquals.
     */
    private val data = ByteArray(100_000) { (it * 31 % 251).toByte() }
    /**
     * Range headers in arrival order, with null when absent. Access is synchronized because the
     * dispatcher runs on server threads.
     */
    private val ranges = mutableListOf<String?>()
    private val app get() = compose.activity.application
    private val provider by lazy { M3uProvider("s", server.url("/l.m3u").toString()) }

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // A one-channel M3U list used as the source the UI test adds.
                if (request.path == "/l.m3u") return MockResponse().setBody("#EXTM3U\n#EXTINF:-1,Canal\nhttp://tv.example/1.ts\n")
                if (request.path == "/missing.mp4") return MockResponse().setResponseCode(404)
                val range = request.getHeader("Range").also { synchronized(ranges) { ranges += it } }
                // "bytes=N-" becomes N, and the body starts at that offset with status 206. For
                // example, "bytes=40000-" sends the last 60,000 bytes. Without a header, the whole
                // body is sent with 200.
                val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                // 8,192 bytes every 100 ms means about 13 chunks, roughly 1.3 s per full body,
                // which leaves time to pause mid-transfer.
                return MockResponse().setResponseCode(if (range != null) 206 else 200)
                    .setBody(Buffer().write(data, from, data.size - from)).throttleBody(8_192, 100, TimeUnit.MILLISECONDS)
            }
        }
        // Started before any test reads server.url for the provider or items.
        server.start()
    }

    @After
    fun stop() {
        server.shutdown()
        Session.welcomeShown = false
    }

    /**
     * The item id is the path and the payload is the full URL, so "/p.mp4" gets the record id
     * "s|MOVIE|/p.mp4".
     */
    private fun movie(path: String, type: ContentType = ContentType.MOVIE, source: String = "s") =
        Playable.Item(MediaItem(source, type, path, "Film $path", payload = server.url(path).toString()))
    /**
     * Returns the refusal text, or null when the item was queued.
     */
    private fun enqueue(playable: Playable) = runBlocking { DownloadStore.enqueue(app, playable, provider) }
    /**
     * Fails unless exactly one record has this id.
     */
    private fun record(path: String) = DownloadStore.records.value.single { it.id == "s|MOVIE|$path" }
    private fun file(path: String) = File(File(app.filesDir, "downloads"), record(path).fileName!!)
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000, condition)

    @Test
    fun downloadsShowProgressThenCompletedAndHomeCountsThem() {
        compose.onNodeWithText("Manage Playlists").performClick()
        // Adds the M3U source on the UI thread; its id is then used for both downloads.
        compose.runOnUiThread { LibraryStore.add(PlaylistSource(name = "Liste", kind = SourceKind.M3U, url = server.url("/l.m3u").toString()), null, null) }
        // Scrolls the first scrollable container until "Téléchargements" can be clicked.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Téléchargements"))
        compose.onNodeWithText("Téléchargements").performClick()
        val id = LibraryStore.sources.value.single().id
        val series = MediaItem(id, ContentType.SERIES, "301", "Les Frères", payload = "301")
        // DownloadActions is built the way screens use it, bound to the activity's lifecycleScope.
        val actions = DownloadActions(compose.activity, compose.activity.lifecycleScope)
        val film = movie("/m.mp4", source = id)
        compose.runOnUiThread {
            actions.download(film)
            actions.download(Playable.Ep(Episode("1001", 1, 1, "Pilote", server.url("/e.mp4").toString()), series))
        }
        // Le test attend hors de compose : son inactivité attend la fin des transferts.
        while (DownloadStore.records.value.first().received == 0L) Thread.sleep(10)
        // Pauses once the first record has received bytes, so the row shows its paused text.
        compose.runOnUiThread { actions.pause(film.item.id) }
        compose.onNodeWithText("En pause · ", substring = true).assertExists()
        compose.runOnUiThread { actions.resume(film.item.id) }
        // Both the film and the episode must reach completion after the resume.
        waitFor { compose.onAllNodes(hasText("Disponible hors ligne", substring = true)).fetchSemanticsNodes().size == 2 }
        // The episode is listed under its series name.
        compose.onNodeWithText("Les Frères").assertExists()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // Back on the home screen, the count of completed downloads appears.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("2 disponible(s) hors ligne"))
    }

    @Test
    fun pauseKeepsPartialRestoredAfterInitThenResumeSendsRange() {
        assertNull(enqueue(movie("/p.mp4")))
        waitFor { record("/p.mp4").received > 0 }
        // The length of the file after pausing is the partial size that the resume must continue
        // from.
        DownloadStore.pause(record("/p.mp4").id)
        val partial = file("/p.mp4").length()
        assertTrue(partial in 1 until data.size)
        // Reloading the store must keep the record PAUSED instead of restarting or dropping it.
        DownloadStore.init(app)
        assertEquals(DownloadState.PAUSED, record("/p.mp4").state)
        runBlocking { DownloadStore.resume(app, record("/p.mp4").id) }
        waitFor { record("/p.mp4").state == DownloadState.COMPLETED }
        // The resumed request asks for exactly the bytes not yet on disk, and the joined file
        // matches the served array.
        assertEquals("bytes=$partial-", ranges.last())
        assertArrayEquals(data, file("/p.mp4").readBytes())
    }

    @Test
    fun httpErrorEndsFailedWithItsText() {
        enqueue(movie("/missing.mp4"))
        waitFor { record("/missing.mp4").state == DownloadState.FAILED }
        // The HTTP status becomes a French error text on the record.
        assertEquals("Le serveur a répondu avec l'erreur 404.", record("/missing.mp4").error)
    }

    @Test
    fun deleteRemovesRecordAndFileAndLiveIsRefused() {
        enqueue(movie("/d.mp4"))
        waitFor { record("/d.mp4").state == DownloadState.COMPLETED }
        val file = file("/d.mp4")
        assertTrue(file.exists())
        // Delete removes both the record and its file.
        DownloadStore.delete(record("/d.mp4").id)
        assertTrue(DownloadStore.records.value.isEmpty())
        assertFalse(file.exists())
        // Live items are refused with a message, and a series item cannot be downloaded.
        assertEquals("Ce contenu ne peut pas être téléchargé.", enqueue(movie("/live.ts", ContentType.LIVE)))
        assertFalse(DownloadStore.canDownload(movie("/301", ContentType.SERIES)))
    }

    @Test
    fun wifiOnlyWaitsOnMobileUntilTurnedOffOrWifiReturns() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Builds capabilities carrying a single transport type.
        fun caps(transport: Int) = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
        // The active network is reported as cellular.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps(NetworkCapabilities.TRANSPORT_CELLULAR))
        DownloadStore.setWifiOnly(true)
        enqueue(movie("/w1.mp4"))
        // With Wi-Fi-only on a cellular network the item stays QUEUED, and waiting explains why.
        assertEquals(DownloadState.QUEUED, record("/w1.mp4").state)
        assertEquals("Les téléchargements attendent une connexion Wi-Fi", DownloadStore.waiting.value)
        // Turning the setting off lets the queued item start and clears waiting.
        DownloadStore.setWifiOnly(false)
        waitFor { record("/w1.mp4").state == DownloadState.COMPLETED }
        assertNull(DownloadStore.waiting.value)
        DownloadStore.setWifiOnly(true)
        // The store is re-initialised with Wi-Fi-only still on, so the second item waits again.
        DownloadStore.init(app)
        enqueue(movie("/w2.mp4"))
        assertEquals(DownloadState.QUEUED, record("/w2.mp4").state)
        // Reports Wi-Fi capabilities on a new network to every callback registered with the
        // ConnectivityManager, which must release the queue.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(7), caps(NetworkCapabilities.TRANSPORT_WIFI)) }
        waitFor { record("/w2.mp4").state == DownloadState.COMPLETED }
    }
}

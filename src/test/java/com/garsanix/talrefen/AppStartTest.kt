/*
 * Robolectric UI tests that start MainActivity with the French resource qualifier. They check that
 * the welcome dialog closes and the tabs switch, and that the home screen reflects an added M3U
 * source, a recorded play and total watch time. A MockWebServer per test serves the playlist.
 * After each test the server stops and Session.welcomeShown is reset, so the next test sees the
 * welcome dialog again.
 */
package com.garsanix.talrefen

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.garsanix.talrefen.data.LibraryStore
import com.garsanix.talrefen.data.MediaItem
import com.garsanix.talrefen.data.ContentType
import com.garsanix.talrefen.data.Playable
import com.garsanix.talrefen.data.PlaylistSource
import com.garsanix.talrefen.data.SourceKind
import com.garsanix.talrefen.i18n.Session
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr")
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A fresh server per test instance; it is started in start() before each test.
     */
    private val server = MockWebServer()

    @Before
    fun start() = server.start()

    @After
    fun stop() {
        server.shutdown()
        // Resetting the flag keeps the welcome dialog from being skipped in later tests.
        Session.welcomeShown = false
    }

    @Test
    fun welcomeThenTabs() {
        compose.onNodeWithText("Bienvenue !").assertExists()
        // Either dialog button dismisses, so this click only closes the welcome dialog.
        compose.onNodeWithText("Manage Playlists").performClick()
        compose.onNodeWithText("Bienvenue !").assertDoesNotExist()
        // With no source configured, the home tab shows its empty-source message.
        compose.onNodeWithText("Aucune source").assertExists()
        compose.onNodeWithText("Réglages").performClick()
        compose.onNodeWithText("Langue et apparence").assertExists()
        // Switching to settings must remove the home content, which proves the tab replaced the
        // screen rather than stacking on it.
        compose.onNodeWithText("Aucune source").assertDoesNotExist()
        compose.onNodeWithText("Accueil").performClick()
        compose.onNodeWithText("Aucune source").assertExists()
    }

    @Test
    fun homeShowsActiveSourceRecentsAndWatchTime() {
        // Three entries: two in the group Infos and one whose URL ends in .mp4 under /movie/. The
        // test expects these to count as two channels and one film.
        server.enqueue(MockResponse().setBody(
            "#EXTM3U\n#EXTINF:-1 group-title=\"Infos\",Canal Un\nhttp://tv.example/1.ts\n" +
                "#EXTINF:-1 group-title=\"Infos\",Canal Deux\nhttp://tv.example/2.ts\n" +
                "#EXTINF:-1 group-title=\"Films\",Le Film\nhttp://tv.example/movie/u/p/9.mp4\n"))
        compose.onNodeWithText("Manage Playlists").performClick()
        compose.runOnUiThread {
            // The two null arguments are passed as they stand, and the source is added from the UI
            // thread like an app action.
            LibraryStore.add(PlaylistSource(name = "Ma liste", kind = SourceKind.M3U, url = server.url("/l.m3u").toString()), null, null)
        }
        // Waits up to 30 seconds for the synced summary line on the home screen.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("2 chaînes · 1 films · 0 séries")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Ma liste").assertExists()
        val source = LibraryStore.sources.value.single()
        compose.runOnUiThread {
            LibraryStore.recordPlay(Playable.Item(MediaItem(source.id, ContentType.LIVE, "k", "Canal Un", payload = "http://tv.example/1.ts")))
            // 5400 seconds is 1.5 hours, which the French locale prints with a decimal comma as
            // "1,5 h".
            LibraryStore.addWatchTime(5400.0)
        }
        compose.onNodeWithText("Reprendre").assertExists()
        compose.onNodeWithText("Canal Un").assertExists()
        // performScrollToNode fails if no child matches, so this scroll also asserts that the
        // total watch-time text is on screen.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("1,5 h au total"))
    }
}

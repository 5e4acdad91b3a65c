/*
 * Robolectric tests that add and manage sources through the app's screens. Once per class they
 * start a separate JVM running stubs/IptvServer.java on a free port. Each test also gets a
 * MockWebServer for responses the stub does not give, such as an HTML page. The compose rule runs
 * on Dispatchers.Main, so waitFor drains the main looper on each poll to let the screen's
 * coroutines finish. The helpers dismiss the welcome dialog, open settings, fill the Add form by
 * field label and open a source's row menu, and the tests then check LibraryStore state and the
 * on-screen messages.
 */
package com.garsanix.talrefen

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.garsanix.talrefen.data.ContentType
import com.garsanix.talrefen.data.CredentialVault
import com.garsanix.talrefen.data.EpgStore
import com.garsanix.talrefen.data.LibraryStore
import com.garsanix.talrefen.data.MediaCategory
import com.garsanix.talrefen.data.MediaItem
import com.garsanix.talrefen.data.Playable
import com.garsanix.talrefen.data.PlaylistSource
import com.garsanix.talrefen.data.SourceKind
import com.garsanix.talrefen.i18n.Session
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import android.os.Looper.getMainLooper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Sources added on the Add screen and managed in Settings, against stubs/IptvServer.java. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr")
class SourcesTest {
    // The Add screen's coroutine resumes on the main thread as in the app (ui-test's default dispatcher is unconfined).
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    /**
     * Recreated for each test instance and shut down in stop(); unlike the stub, it does not need
     * an explicit start before enqueue and url.
     */
    private val mock = MockWebServer()

    companion object {
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so the stub
        // process can bind that port.
        private val port = ServerSocket(0).use { it.localPort }
        val base = "http://127.0.0.1:$port"
        // Stays uninitialized until startStub runs, which @BeforeClass guarantees before any test.
        private lateinit var stub: Process

        @BeforeClass @JvmStatic
        fun startStub() {
            // Runs the single source file directly with the current JDK's java binary, passing the
            // port. Output and errors both go to target/iptv-stub.log.
            stub = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/IptvServer.java", "$port")
                .redirectErrorStream(true).redirectOutput(File("target/iptv-stub.log")).start()
            // Polls up to 300 times 100 ms, about 30 seconds, and returns as soon as a TCP
            // connection succeeds.
            repeat(300) { if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return; Thread.sleep(100) }
        }

        @AfterClass @JvmStatic
        fun stopStub() = stub.destroy()
    }

    @After
    fun stop() {
        mock.shutdown()
        // Clears the welcome flag so every test starts with the dialog shown.
        Session.welcomeShown = false
    }

    /**
     * Finds a text-input node that also carries the given text; fields are found by their label or
     * by their current value.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Scrolls first because the submit button can sit below the visible part of the form.
     */
    private fun submit(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Idling the main looper on each poll runs work posted to Dispatchers.Main, so the condition
     * can change between checks within the 30-second limit.
     */
    private fun waitFor(what: () -> Boolean) = compose.waitUntil(30_000) { shadowOf(getMainLooper()).idle(); what() }
    private fun waitText(text: String) = waitFor { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * first throws when no source has that name, which fails the test at that point.
     */
    private fun named(name: String) = LibraryStore.sources.value.first { it.name == name }

    /**
     * The welcome dialog must be dismissed before the settings tab can be clicked.
     */
    private fun openSettings() {
        click("Manage Playlists")
        click("Réglages")
    }

    /**
     * Empty user or password arguments leave those fields untouched, which is what M3U sources
     * need.
     */
    private fun add(kind: String, url: String, user: String = "", pass: String = "") {
        click("Ajouter une source")
        click(kind)
        field("Adresse").performTextInput(url)
        if (user.isNotEmpty()) field("Nom d'utilisateur").performTextInput(user)
        if (pass.isNotEmpty()) field("Mot de passe").performTextInput(pass)
        submit("Ajouter")
    }

    private fun menu(source: String, action: String) {
        // Must match exactly one clickable node below the row that shows the source name, which is
        // taken to be that row's menu button.
        compose.onNode(hasClickAction() and hasAnyAncestor(hasText(source))).performClick()
        click(action)
    }

    @Test
    fun addM3uThenRefuseNonM3u() {
        openSettings()
        add("M3U", "$base/playlist.m3u")
        // Waits until the source is stored and no sync is running, so the counts below are final.
        waitFor { LibraryStore.sources.value.size == 1 && LibraryStore.syncing.value.isEmpty() }
        val s = LibraryStore.sources.value.single()
        // The stub's playlist must yield 5 channels, 4 films and 10 series, and the first source
        // added becomes active.
        assertEquals(listOf(5, 4, 10, s.id), listOf(s.channelCount, s.movieCount, s.seriesCount, LibraryStore.activeSourceId.value))
        add("M3U", "$base/empty.m3u")
        waitText("La playlist est vide ou n'est pas au format M3U.")
        // A refused playlist must not add a second source.
        assertEquals(1, LibraryStore.sources.value.size)
    }

    @Test
    fun addXtreamPastedLinkWrongPasswordAndNonXtream() {
        openSettings()
        add("Xtream", "$base/get.php?username=demo&password=faux&type=m3u_plus")
        compose.onNode(hasSetTextAction() and hasText(base)).assertExists()
        compose.onNode(hasSetTextAction() and hasText("demo")).assertExists()
        waitText("Nom d'utilisateur ou mot de passe incorrect.")
        // Forcing the add despite the credential error stores the source with the wrong password.
        submit("Ajouter quand même")
        waitFor { LibraryStore.sources.value.size == 1 }
        val forced = LibraryStore.sources.value.single()
        // The password is read from CredentialVault by source id, not from the source record.
        assertEquals(listOf(base, "demo", "faux"), listOf(forced.url, forced.username, CredentialVault.password(forced.id)))
        add("Xtream", base, "demo", "demo123")
        waitFor { LibraryStore.sources.value.size == 2 }
        // Milliseconds to days: 86_400_000 ms per day. The stub's account is expected to expire
        // about one year from now, within 364.0 to 365.1 days.
        val days = (LibraryStore.sources.value.last().expiresAt!! - System.currentTimeMillis()) / 86_400_000.0
        assertTrue(days in 364.0..365.1)
        // An HTML page in place of a JSON reply must trigger the non-Xtream message.
        mock.enqueue(MockResponse().setBody("<html>Bienvenue</html>"))
        add("Xtream", mock.url("/").toString(), "demo", "demo123")
        waitText("Ce serveur ne répond pas comme un serveur Xtream Codes. Vérifiez l'adresse et le port.")
    }

    @Test
    fun settingsSelectRefreshEditDelete() {
        val entry = "#EXTM3U\n#EXTINF:-1,Un\nhttp://tv.example/1.ts\n"
        // Two queued replies: the first sync sees one channel and the later refresh sees two.
        mock.enqueue(MockResponse().setBody(entry))
        mock.enqueue(MockResponse().setBody(entry + "#EXTINF:-1,Deux\nhttp://tv.example/2.ts\n"))
        openSettings()
        compose.runOnUiThread {
            LibraryStore.add(PlaylistSource(name = "Liste", kind = SourceKind.M3U, url = mock.url("/l.m3u").toString()), null, null)
            LibraryStore.add(PlaylistSource(name = "Compte", kind = SourceKind.XTREAM, url = base, username = "demo"), "demo123", null)
        }
        // Waits until both syncs are done and the account has its 5 channels.
        waitFor { LibraryStore.syncing.value.isEmpty() && named("Compte").channelCount == 5 }
        // The source added last becomes the active one.
        assertEquals(named("Compte").id, LibraryStore.activeSourceId.value)
        click("Liste")
        assertEquals(named("Liste").id, LibraryStore.activeSourceId.value)
        val before = named("Liste")
        menu("Liste", "Refresh")
        // The refresh is observed through the second mock reply raising the channel count to 2.
        waitFor { named("Liste").channelCount == 2 }
        assertTrue(named("Liste").lastSync > before.lastSync)

        menu("Compte", "Edit")
        compose.onNodeWithContentDescription("Afficher le mot de passe").performClick()
        // Showing the password must reveal the stored one in the edit form.
        compose.onNode(hasSetTextAction() and hasText("demo123")).assertExists()
        field("Nom (facultatif)").performTextReplacement("Mon compte")
        submit("Enregistrer")
        waitFor { LibraryStore.sources.value.any { it.name == "Mon compte" } }
        val account = named("Mon compte")
        // Renaming keeps the same source id, so the stored password still resolves.
        assertEquals("demo123", CredentialVault.password(account.id))

        // Builds the same channel for any source, so only sourceId tells the two favorites apart.
        val channel = { s: PlaylistSource -> MediaItem(s.id, ContentType.LIVE, "1", "Un", payload = "1") }
        compose.runOnUiThread {
            LibraryStore.toggleFavorite(channel(account))
            LibraryStore.toggleFavorite(channel(named("Liste")))
            LibraryStore.recordPlay(Playable.Item(channel(account)))
        }
        menu("Mon compte", "Delete")
        compose.onNodeWithText("Supprimer « Mon compte » ?").assertExists()
        click("Delete")
        // Confirming removes only the deleted source.
        assertEquals(listOf("Liste"), LibraryStore.sources.value.map { it.name })
        // The favorite of the deleted source goes with it, and the one from the other source
        // stays.
        assertEquals(listOf(named("Liste").id), LibraryStore.favorites.value.map { it.sourceId })
        // The only recent play belonged to the deleted account, so the list must end up empty.
        assertTrue(LibraryStore.recents.value.isEmpty())
    }

    @Test
    fun guideOfM3uAndXtreamChannels() {
        click("Manage Playlists")
        compose.runOnUiThread {
            // An M3U source pointed at the stub's get.php link, so both source kinds read the same
            // server.
            LibraryStore.add(PlaylistSource(name = "M3U", kind = SourceKind.M3U, url = "$base/get.php?username=demo&password=demo123"), null, null)
            LibraryStore.add(PlaylistSource(name = "Xtream", kind = SourceKind.XTREAM, url = base, username = "demo"), "demo123", null)
        }
        // Waits until every source id appears in catalogVersion and no sync is running.
        waitFor { LibraryStore.sources.value.all { it.id in LibraryStore.catalogVersion.value } && LibraryStore.syncing.value.isEmpty() }
        for (source in LibraryStore.sources.value) runBlocking {
            // Takes the first live channel from page 1 of the ALL category.
            val channel = LibraryStore.provider(source.id).items(ContentType.LIVE, MediaCategory.ALL, 1).items.first()
            val (now, next) = EpgStore.nowAndNext(EpgStore.get(channel))
            // The source name is the assertion message, so a failure shows which source kind
            // lacked the guide.
            assertTrue(source.name, now!!.description!!.startsWith(now.title + " sur France Info, "))
            // The next programme must start exactly when the current one ends.
            assertEquals(now.end, next!!.start)
        }
    }
}

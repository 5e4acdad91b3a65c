package com.garsanix.talrefen.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import com.garsanix.talrefen.MainActivity
import com.garsanix.talrefen.data.CategoryPreferences
import com.garsanix.talrefen.data.CategorySort
import com.garsanix.talrefen.data.ContentType
import com.garsanix.talrefen.data.LibraryStore
import com.garsanix.talrefen.data.Playable
import com.garsanix.talrefen.data.PlaylistSource
import com.garsanix.talrefen.data.SourceKind
import com.garsanix.talrefen.data.title
import com.garsanix.talrefen.download.DownloadStore
import com.garsanix.talrefen.i18n.Session
import com.garsanix.talrefen.player.PlaybackQueue
import com.garsanix.talrefen.player.PlayerActivity
import java.io.File
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The stub server (stubs/IptvServer.java), started once per JVM; its request log in [log]. */
object Stub {
    val log: File = File.createTempFile("stub", ".log")
    val base: String by lazy {
        val port = ServerSocket(0).use { it.localPort }
        val p = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/IptvServer.java", "$port")
            .redirectErrorStream(true).redirectOutput(log).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        while (!log.readText().contains("listening")) Thread.sleep(100)
        "http://127.0.0.1:$port"
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr")
class BrowseTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() { Session.welcomeShown = false }

    private fun start(kind: SourceKind) {
        compose.onNodeWithText("Manage Playlists").performClick()
        val source = when (kind) {
            SourceKind.M3U -> PlaylistSource(name = "S", kind = kind, url = "${Stub.base}/get.php?username=demo&password=demo123&type=m3u_plus")
            SourceKind.XTREAM -> PlaylistSource(name = "S", kind = kind, url = Stub.base, username = "demo")
            else -> PlaylistSource(name = "S", kind = kind, url = "${Stub.base}/stalker_portal/", macAddress = "00:1A:79:12:34:56")
        }
        compose.runOnUiThread { LibraryStore.add(source, "demo123", null) }
    }

    private fun see(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(hasText(text, substring)).onFirst()
    }

    private fun tab(label: String) = compose.onNode(hasText(label) and isSelectable()).performClick()

    private fun back() = compose.onNodeWithContentDescription("Retour").performClick()

    private fun top(text: String) = see(text).fetchSemanticsNode().boundsInRoot.top

    /** Taps a row that starts the player. */
    private fun play(node: SemanticsNodeInteraction) {
        node.performClick()
        assertEquals(PlayerActivity::class.java.name, shadowOf(compose.activity.application).nextStartedActivity.component?.className)
    }

    /** Toggles a favourite through the row's long-press menu. */
    private fun favorite(name: String, action: String) {
        see(name).performTouchInput { longClick() }
        compose.onNodeWithText(action).performClick()
    }

    @Test
    fun liveCategoriesArrangedPersistedAndChannelPlaysWithQueue() {
        start(SourceKind.M3U)
        tab("Direct")
        assertTrue(top("Favoris") < top("Tout") && top("Tout") < top("France Actualités"))
        compose.onNodeWithContentDescription("Trier").performClick()
        compose.onNodeWithText("Z → A").performClick()
        assertTrue(top("Sports") < top("France Actualités"))
        compose.onNodeWithContentDescription("Trier").performClick()
        compose.onNodeWithText("A → Z").performClick()
        assertTrue(top("France Actualités") < top("Sports"))
        compose.onNodeWithContentDescription("Modifier les catégories").performClick()
        compose.onNodeWithContentDescription("Monter Sports").performClick()
        assertTrue(top("Sports") < top("France Actualités"))
        compose.onNodeWithContentDescription("Masquer Sports").performClick()
        compose.onNodeWithContentDescription("Terminé").performClick()
        compose.onNodeWithText("Sports").assertDoesNotExist()
        // Restart: the store reads its preferences back.
        compose.runOnUiThread { LibraryStore.init(compose.activity) }
        compose.activityRule.scenario.recreate()
        val id = LibraryStore.activeSourceId.value!!
        assertEquals(CategoryPreferences(CategorySort.CUSTOM, setOf("Sports"), listOf("Sports", "France Actualités")),
            LibraryStore.categoryPreferences(LibraryStore.categoryPrefs.value, id, ContentType.LIVE))
        see("France Actualités").performClick()
        see("France Info")
        see(" · ", substring = true) // current programme of a channel
        play(compose.onNodeWithText("France Info"))
        assertEquals("France Info", LibraryStore.recents.value.first().title)
        assertEquals(listOf("France Info", "Info Monde FR", "Chaîne Fermée"), PlaybackQueue.channels.map { it.name })
    }

    @Test
    fun moviesSeriesAndFavorites() {
        start(SourceKind.XTREAM)
        tab("Films")
        see("Films français").performClick()
        see("2019 · ★ 7.2")
        compose.onAllNodes(hasContentDescription("Télécharger")).assertCountEquals(2)[0].performClick()
        compose.waitUntil(30_000) { compose.waitForIdle(); DownloadStore.records.value.isNotEmpty() }
        assertEquals("Le Fromage Français", DownloadStore.records.value.single().playable.title)
        play(compose.onNodeWithText("Le Fromage Français"))
        assertEquals("Le Fromage Français", LibraryStore.recents.value.first().title)
        favorite("Le Fromage Français", "Ajouter aux favoris")
        back()
        see("Favoris").performClick()
        favorite("Le Fromage Français", "Retirer des favoris")
        see("Aucun favori")
        back()
        tab("Séries")
        see("Séries françaises").performClick()
        see("Les Frères Martin").performClick()
        see("1. Le retour")
        compose.onNodeWithText("Saison 2").performClick()
        play(see("1. Un nouveau départ"))
        assertEquals("Un nouveau départ", (LibraryStore.recents.value.first() as Playable.Ep).episode.title)
    }

    @Test
    fun channelFavoriteToggledByLongPress() {
        start(SourceKind.M3U)
        tab("Direct")
        see("Sports").performClick()
        favorite("Foot Direct", "Ajouter aux favoris")
        back()
        see("Favoris").performClick()
        favorite("Foot Direct", "Retirer des favoris")
        see("Aucun favori")
    }

    @Test
    fun guideAndSchedule() {
        start(SourceKind.M3U)
        tab("Direct")
        see("Sports").performClick()
        see("Foot Direct")
        compose.onNodeWithContentDescription("Guide TV").performClick()
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("À suivre", true)).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(hasContentDescription("Planning des programmes"))[1].performClick()
        see("DIRECT")
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        // The first programme began 3 h ago: its day header reads today or yesterday.
        compose.waitUntil { compose.onAllNodes(hasText("Aujourd'hui") or hasText("Hier")).fetchSemanticsNodes().isNotEmpty() }
        play(compose.onNodeWithText("Regarder"))
        assertEquals("Foot Direct", LibraryStore.recents.value.first().title)
        assertEquals(listOf("Sport Été", "Foot Direct"), PlaybackQueue.channels.map { it.name })
    }

    @Test
    fun searchShowsEveryKindWithoutHiddenCategories() {
        start(SourceKind.XTREAM)
        compose.waitUntil(30_000) { compose.waitForIdle(); LibraryStore.catalogVersion.value.isNotEmpty() }
        val id = LibraryStore.activeSourceId.value!!
        // "Films français" (10) hidden: its movie and the category itself are left out.
        compose.runOnUiThread { LibraryStore.setCategoryPreferences(CategoryPreferences(hidden = setOf("10")), id, ContentType.MOVIE) }
        compose.onNodeWithContentDescription("Rechercher").performClick()
        val field = compose.onNode(hasSetTextAction())
        field.performTextReplacement("f")
        see("Recherche globale")
        field.performTextReplacement("zzz")
        see("Aucun résultat", substring = true)
        field.performTextReplacement("fr")
        see("Chaînes (2)"); see("Séries (1)"); see("Catégories (2)")
        see("Films (1)").performClick()
        see("Frontière Rouge")
        compose.onNodeWithText("Action").assertExists()
        compose.onNodeWithText("Le Fromage Français").assertDoesNotExist()
        compose.onNodeWithText("Séries (1)").performClick()
        see("Les Frères Martin")
        compose.onNodeWithText("Catégories (2)").performClick()
        see("Séries françaises (Séries)")
        compose.onNodeWithText("Films français (Films)").assertDoesNotExist()
        compose.onNodeWithText("Séries françaises (Séries)").performClick()
        see("Les Frères Martin")
        // Another source becomes active while the screen is open: its own categories are searched and opened.
        back()
        see("Séries françaises (Séries)")
        compose.runOnUiThread { LibraryStore.add(PlaylistSource(name = "M", kind = SourceKind.M3U, url = "${Stub.base}/playlist.m3u"), null, null) }
        compose.onNodeWithText("Séries (", substring = true).performClick()
        see("Les Frères Martin S01 E01")
        compose.onNodeWithText("Catégories (", substring = true).performClick()
        see("Séries françaises (Séries)").performClick()
        see("Les Frères Martin S01 E01")
    }

    @Test
    fun pagingStopsWhenNoMore() {
        start(SourceKind.STALKER)
        tab("Direct")
        see("France Actualités").performClick()
        see("Chaîne Fermée")
        Thread.sleep(500)
        compose.waitForIdle()
        val lists = Stub.log.readLines().filter { "get_ordered_list" in it && "genre=1" in it }
        assertTrue(lists.any { "&p=2&" in it })
        assertFalse(lists.any { "&p=3&" in it })
    }
}

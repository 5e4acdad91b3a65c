package com.garsanix.talrefen.ui

import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.garsanix.talrefen.MainActivity
import com.garsanix.talrefen.data.ContentType
import com.garsanix.talrefen.data.LibraryStore
import com.garsanix.talrefen.data.MediaItem
import com.garsanix.talrefen.data.Playable
import com.garsanix.talrefen.i18n.AppSettings
import com.garsanix.talrefen.i18n.AppearanceMode
import com.garsanix.talrefen.i18n.AspectMode
import com.garsanix.talrefen.i18n.AutoRefreshInterval
import com.garsanix.talrefen.i18n.PlayerEngine
import com.garsanix.talrefen.i18n.Session
import com.garsanix.talrefen.data.PlaylistSource
import com.garsanix.talrefen.data.SourceKind
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr")
class SettingsScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun openSettings() {
        compose.onNodeWithText("Manage Playlists").performClick()
        compose.onNodeWithText("Réglages").performClick()
    }

    @After
    fun reset() {
        Session.welcomeShown = false
    }

    private fun row(text: String): SemanticsNodeInteraction {
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
        return compose.onNodeWithText(text)
    }

    @Test
    fun languageAppliesAtOnceAndAfterRestart() {
        row("Langue").performClick()
        compose.onNodeWithText("English").performClick()
        compose.onNodeWithText("Language").assertExists()
        compose.onNodeWithText("Home").performClick()
        compose.onNodeWithText("No sources").assertExists()
        compose.runOnUiThread { AppSettings.init(ApplicationProvider.getApplicationContext()) }
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Settings").performClick()
        row("Language").performClick()
        compose.onNodeWithText("العربية").performClick()
        assertTrue(AppSettings.isRtl)
        compose.onAllNodesWithText("الإعدادات").assertCountEquals(2)
        row("اللغة").performClick()
        compose.onNodeWithText("Français").performClick()
        compose.onNodeWithText("Langue").assertExists()
    }

    @Test
    fun autoRefreshRowChangesTheInterval() {
        row("Actualisation automatique des sources").performClick()
        compose.onNodeWithText("Toutes les 6 heures").performClick()
        assertEquals(AutoRefreshInterval.SIX_HOURS, AppSettings.autoRefresh)
    }

    @Test
    fun settingsPersistAcrossRestart() {
        compose.runOnUiThread {
            AppSettings.playerEngine = PlayerEngine.EXTERNAL
            AppSettings.aspectMode = AspectMode.ZOOM
            AppSettings.autoPlay = false
            AppSettings.autoRefreshEpg = true
            AppSettings.changeAppearance(AppearanceMode.DARK)
            AppSettings.init(ApplicationProvider.getApplicationContext())
        }
        assertEquals(PlayerEngine.EXTERNAL, AppSettings.playerEngine)
        assertEquals(AspectMode.ZOOM, AppSettings.aspectMode)
        assertEquals(false, AppSettings.autoPlay)
        assertEquals(true, AppSettings.autoRefreshEpg)
        assertEquals(AppearanceMode.DARK, AppSettings.appearance)
    }

    @Test
    fun appearanceChangesThemeColours() {
        var primary = Color.Unspecified
        compose.runOnUiThread { compose.activity.setContent { TalreFenTheme { primary = MaterialTheme.colorScheme.primary } } }
        compose.runOnUiThread { AppSettings.changeAppearance(AppearanceMode.LIGHT) }
        compose.waitForIdle()
        assertEquals(AppColors.Accent, primary)
        compose.runOnUiThread { AppSettings.changeAppearance(AppearanceMode.DARK) }
        compose.waitForIdle()
        assertEquals(AppColors.AccentDark, primary)
    }

    @Test
    fun clearingHistoryAndFavouritesNeedsConfirmation() {
        val item = MediaItem("s", ContentType.MOVIE, "1", "Film", payload = "http://127.0.0.1/1.mp4")
        compose.runOnUiThread {
            LibraryStore.recordPlay(Playable.Item(item))
            LibraryStore.addWatchTime(60.0)
            LibraryStore.toggleFavorite(item)
        }
        row("Effacer l'historique").performClick()
        compose.onNodeWithText("Cancel").performClick()
        assertEquals(1, LibraryStore.recents.value.size)
        row("Effacer l'historique").performClick()
        compose.onNodeWithText("Delete").performClick()
        assertTrue(LibraryStore.recents.value.isEmpty() && LibraryStore.watchSeconds.value.isEmpty())
        assertEquals(1, LibraryStore.favorites.value.size)
        row("Effacer les favoris").performClick()
        compose.onNodeWithText("Delete").performClick()
        assertTrue(LibraryStore.favorites.value.isEmpty())
    }

    @Test
    fun shareAndLinksStartIntents() {
        val app = shadowOf(compose.activity.application)
        row("Partager l'application").performClick()
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals(Intent.ACTION_SEND, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)
        row("Offrir un café").performClick()
        val link = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertTrue(link.dataString!!.startsWith("https://ko-fi.com/"))
    }

    @Test
    fun guideOfFavouritesFetchedAtStartOnlyWhenAsked() {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                if (request.path == "/guide.xml") "<tv></tv>"
                else "#EXTM3U url-tvg=\"${server.url("/guide.xml")}\"\n#EXTINF:-1 tvg-id=\"a\",Canal A\nhttp://127.0.0.1/a.ts\n")
        }
        compose.runOnUiThread {
            LibraryStore.add(PlaylistSource(name = "L", kind = SourceKind.M3U, url = server.url("/l.m3u").toString()), null, null)
        }
        compose.waitUntil(30_000) { compose.waitForIdle(); LibraryStore.sources.value.single().channelCount == 1 }
        val source = LibraryStore.sources.value.single()
        compose.runOnUiThread {
            LibraryStore.toggleFavorite(MediaItem(source.id, ContentType.LIVE, "a", "Canal A", payload = "http://127.0.0.1/a.ts", epgId = "a"))
        }
        val paths = mutableListOf<String?>()
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        while (server.requestCount > paths.size) paths += server.takeRequest().path
        assertTrue("/guide.xml" !in paths)
        compose.runOnUiThread { AppSettings.autoRefreshEpg = true }
        compose.activityRule.scenario.recreate()
        compose.waitUntil(30_000) { compose.waitForIdle(); server.requestCount > paths.size }
        while (server.requestCount > paths.size) paths += server.takeRequest().path
        assertTrue("/guide.xml" in paths)
        server.shutdown()
    }
}

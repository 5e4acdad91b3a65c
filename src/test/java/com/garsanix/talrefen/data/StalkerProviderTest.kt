/*
 * Answers portal load.php actions over HTTP, tests StalkerProvider against those answers, and runs
 * the add-source flow through the UI. FakePortal issues a new "t<n>" token on each handshake and
 * answers 401 to any other action that does not carry the latest one as a Bearer token. A test can
 * therefore force a re-handshake just by bumping the counter. The provider tests check the exact
 * request sequence and the paging. The UI test fills in the add screen, calls LibraryStore the way
 * that screen does, and waits for the home screen to show counts and expiry.
 */
package com.garsanix.talrefen.data

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.garsanix.talrefen.MainActivity
import com.garsanix.talrefen.i18n.Session
import com.garsanix.talrefen.ui.normalizeMac
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Portail : 3 éléments par liste, 2 par page ; le jeton valide est le dernier donné. */
class FakePortal : Dispatcher() {
    /**
     * Number of handshakes so far. The only token accepted is "t" followed by this value, so
     * incrementing it from a test makes the client's token stale.
     */
    var token = 0
    val server = MockWebServer().also { it.dispatcher = this }
    val url get() = server.url("/stalker_portal/c/").toString()

    /**
     * A handshake is answered without any header check. Every other action first needs the current
     * token, then get_profile accepts only a cookie starting with the expected encoded mac value.
     * Any other cookie gets a null id with status 2.
     */
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val js = when (url.queryParameter("action")) {
            "handshake" -> """{"token":"t${++token}"}"""
            else -> if (request.getHeader("Authorization") != "Bearer t$token") return MockResponse().setResponseCode(401)
            else when (url.queryParameter("action")) {
                "get_profile" -> if (request.getHeader("Cookie")!!.startsWith("mac=00%3A1A%3A79%3A12%3A34%3A56;"))
                    """{"id":"1","status":0,"end_date":"2030-01-02 12:00:00"}""" else """{"id":null,"status":2,"block_msg":"no"}"""
                "get_ordered_list" -> {
                    // p is the 1-based page number, and page p returns ids 2p-1 through min(3,
                    // 2p). So p=1 gives 1 and 2, and p=2 gives only 3, matching total_items 3 and
                    // max_page_items 2. The content type is ignored, so live, movie and series
                    // lists are the same.
                    val p = url.queryParameter("p")!!.toInt()
                    val ids = (2 * p - 1..minOf(3, 2 * p)).joinToString(",") { """{"id":"$it","name":"C$it","cmd":"ffmpeg http://h/ch/$it"}""" }
                    """{"total_items":3,"max_page_items":2,"data":[$ids]}"""
                }
                "create_link" -> """{"cmd":"ffmpeg http://127.0.0.1/live/s/t/1.ts"}"""
                else -> "[]"
            }
        }
        // Every answer is wrapped under a "js" key, which the provider has to unwrap.
        return MockResponse().setBody("""{"js":$js}""")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr")
class StalkerProviderTest {
    private val portal = FakePortal()
    /**
     * The provider is built on first use from the portal's URL and a colon-separated mac.
     */
    private val provider by lazy { StalkerProvider("s", portal.url, "00:1A:79:12:34:56") }

    @After
    fun stop() = portal.server.shutdown()

    @Test
    fun bearerTokenRehandshakeOn401AndCreateLink() = runBlocking {
        // authenticate sends a handshake and then get_profile. The expected value is the profile's
        // end_date as epoch milliseconds.
        assertEquals(1893585600000L, provider.authenticate().expiresAt)
        // After one handshake the counter is 1. Raising it to 2 rejects t1, so the next handshake
        // yields t3.
        portal.token++ // le portail oublie le jeton t1
        val channel = provider.items(ContentType.LIVE, MediaCategory.ALL, 1).items.first()
        // The create_link cmd comes back with its leading "ffmpeg " removed.
        assertEquals(listOf("http://127.0.0.1/live/s/t/1.ts"), provider.streamUrls(Playable.Item(channel)))
        // Drains every request the server recorded, in arrival order.
        val seen = List(portal.server.requestCount) { portal.server.takeRequest() }
            .map { "${it.requestUrl!!.encodedPath} ${it.requestUrl!!.queryParameter("action")} ${it.getHeader("Authorization")}" }
        // The rejected get_ordered_list with t1 is recorded before the new handshake, then it is
        // retried with t3. create_link reuses t3 without another handshake.
        assertEquals(listOf("handshake null", "get_profile Bearer t1", "get_ordered_list Bearer t1", "handshake null",
            "get_ordered_list Bearer t3", "create_link Bearer t3").map { "/stalker_portal/server/load.php $it" }, seen)
    }

    @Test
    fun pagesUntilTheLastOne() = runBlocking {
        // Page 1 holds 2 of the 3 items, so hasMore is true. Page 2 holds the last one, so hasMore
        // is false.
        val pages = (1..2).map { provider.items(ContentType.MOVIE, MediaCategory.ALL, it) }
        assertEquals(listOf(listOf("C1", "C2") to true, listOf("C3") to false), pages.map { p -> p.items.map { it.name } to p.hasMore })
    }
}

/** Ajout d'une source Stalker : écran Ajouter (MAC incomplète), puis LibraryStore comme l'écran l'appelle. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr")
class StalkerAddTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val portal = FakePortal()

    @After
    fun stop() {
        portal.server.shutdown()
        // Session is process-wide state, so it is reset after each UI test.
        Session.welcomeShown = false
    }

    @Test
    fun addStalkerSource() {
        compose.onNodeWithText("Manage Playlists").performClick()
        compose.onNodeWithContentDescription("Ajouter").performClick()
        compose.onNodeWithText("Stalker").performClick()
        compose.onNodeWithText("Adresse").performTextInput(portal.url)
        // Only four groups are entered, so the Ajouter button at the next step must stay disabled.
        compose.onNodeWithText("Adresse MAC").performTextReplacement("00:1A:79:12:34")
        compose.onNodeWithText("Ajouter").assertIsNotEnabled()
        // Builds the source as the add screen does, with normalizedBase for the URL and
        // normalizeMac for the mac.
        fun source(mac: String) = PlaylistSource(name = "Salon", kind = SourceKind.STALKER, url = Http.normalizedBase(portal.url), macAddress = normalizeMac(mac))
        // The dashed lowercase form normalizes to a value the portal's cookie check does not
        // accept. The failed profile then surfaces as Rejected with this message.
        val refused = runBlocking { LibraryStore.addWithAccount(source("00-1a-79-99-99-99"), null) }
        assertEquals(AddResult.Rejected("Adresse MAC refusée par le portail."), refused)
        // The compact form normalizes to the accepted value. The returned account carries the
        // profile's expiry into the next add call.
        val added = runBlocking { LibraryStore.addWithAccount(source("001a79123456"), null) } as AddResult.Added
        compose.runOnUiThread { LibraryStore.add(source("001a79123456"), null, added.account) }
        compose.onNodeWithContentDescription("Retour").performClick()
        // Each count is 3 because the portal returns the same three items for every type. Loading
        // is asynchronous, so the test waits up to 10 s.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("3 chaînes · 3 films · 3 séries")).fetchSemanticsNodes().isNotEmpty() }
        // The expiry line is formatted in French from the profile's end_date.
        compose.onNodeWithText("Expire le 2 janvier 2030").assertExists()
    }
}

/*
 * Tests XtreamProvider against a MockWebServer that hands back queued bodies in FIFO order. It
 * covers authentication results and their messages, categories, item pages and counts, seasons
 * built from two episode layouts, EPG decoding and stream URL building. Each test queues its
 * replies first, so the provider calls must come in the same order as those replies. path() then
 * checks the query of the next recorded request. Where fewer replies are queued than calls are
 * made, the assertions show that the provider served the extra calls from data it already held.
 */
package com.garsanix.talrefen.data

import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr")
class XtreamProviderTest {
    private val server = MockWebServer()
    /**
     * The username " u " is sent trimmed, as api shows. The "/c/" path of the base is not used:
     * API and stream URLs start at the server root.
     */
    private val xtream by lazy { XtreamProvider("s", server.url("/c/").toString(), " u ", "p") }
    private val api = "/player_api.php?username=u&password=p"

    @After
    fun stop() = server.shutdown()

    private fun reply(vararg bodies: String) = bodies.forEach { server.enqueue(MockResponse().setBody(it)) }
    /**
     * Blocks until the next recorded request and returns its path with the query.
     */
    private fun path() = server.takeRequest().path

    /**
     * Queues one response and returns the message of the exception thrown by authenticate, or null
     * if none is thrown.
     */
    private fun authError(response: MockResponse): String? {
        server.enqueue(response)
        return runCatching { runBlocking { xtream.authenticate() } }.exceptionOrNull()?.message
    }

    private fun user(info: String) = MockResponse().setBody("""{"user_info":{$info}}""")

    @Test
    fun authenticateBranches() = runBlocking {
        // The first reply has a numeric auth and exp_date in seconds as a string, which becomes
        // milliseconds (×1000). The second reply has auth as the string "1" and a numeric exp_date
        // of 1000, and it yields a null expiry.
        reply("""{"user_info":{"auth":1,"status":"Active","exp_date":"4102444800"}}""", """{"user_info":{"auth":"1","status":"Active","exp_date":1000}}""")
        assertEquals(AccountInfo(4_102_444_800_000, "Active"), xtream.authenticate())
        assertEquals(AccountInfo(null, "Active"), xtream.authenticate())
        // Only the first request is checked: authentication is player_api.php with the credentials
        // and no action.
        assertEquals(api, path())
        // The failure cases map in turn: auth 0 to bad credentials; HTTP 401 to refused; a status
        // other than Active to a message naming that status; a non-JSON body to "not an Xtream
        // server"; JSON without user_info to an unexpected-reply message.
        assertEquals("Nom d'utilisateur ou mot de passe incorrect.", authError(user("\"auth\":0")))
        assertEquals("Identifiants refusés par le serveur.", authError(MockResponse().setResponseCode(401)))
        assertEquals("Abonnement non actif (statut : Expired).", authError(user("\"auth\":1,\"status\":\"Expired\",\"exp_date\":\"1000\"")))
        assertEquals("Ce serveur ne répond pas comme un serveur Xtream Codes. Vérifiez l'adresse et le port.", authError(MockResponse().setBody("<html>")))
        assertEquals("Réponse inattendue du serveur Xtream.", authError(MockResponse().setBody("[]")))
    }

    @Test
    fun categoriesItemsAndCounts() = runBlocking {
        // Seven bodies for the calls below, one each: categories, live streams, movies, series,
        // then one per type for counts. No second movie body is queued.
        reply(
            """[{"category_id":1,"category_name":"Infos"},{"category_name":"sans id"},{"category_id":"2"}]""",
            """[{"stream_id":101,"name":"Info","stream_icon":"/logo.png","num":"3","category_id":"1"},{"name":"sans id"}]""",
            """[{"stream_id":"201","name":"Film","stream_icon":"http://i/f.png","container_extension":"mkv","year":"2020"}]""",
            """[{"series_id":301,"cover":"http://i/s.png","releaseDate":"2021-05-01","rating":8.5}]""",
            "[1,2]", "[1,2]", "[1,2]",
        )
        // ALL comes first. The entry without an id is dropped, and the one without a name becomes
        // "Catégorie <id>". Numeric and string ids are both read.
        assertEquals(listOf(MediaCategory.ALL, MediaCategory("1", "Infos"), MediaCategory("2", "Catégorie 2")), xtream.categories(ContentType.LIVE))
        assertEquals("$api&action=get_live_categories", path())
        // The relative logo "/logo.png" becomes null, num "3" becomes 3, and the stream without a
        // stream_id is dropped.
        assertEquals(
            listOf(MediaItem("s", ContentType.LIVE, "101", "Info", null, 3, "1", "101")),
            xtream.items(ContentType.LIVE, MediaCategory("1", "Infos"), 1).items,
        )
        assertEquals("$api&action=get_live_streams&category_id=1", path())
        val movies = xtream.items(ContentType.MOVIE, MediaCategory.ALL, 1)
        // The repeated movie page is equal even though no new body was queued for it.
        assertEquals(movies, xtream.items(ContentType.MOVIE, MediaCategory.ALL, 1))
        assertEquals(listOf("201", "mkv", "2020", "http://i/f.png"), movies.items.single().run { listOf(payload, containerExtension, year, imageUrl) })
        // A series without a name becomes "Série <id>". year is the leading part of releaseDate,
        // and the numeric rating becomes the string "8.5".
        assertEquals(
            MediaItem("s", ContentType.SERIES, "301", "Série 301", "http://i/s.png", categoryId = null, payload = "301", year = "2021", rating = "8.5"),
            xtream.items(ContentType.SERIES, MediaCategory.ALL, 1).items.single(),
        )
        // Each of the three count replies is a two-element array, giving 2 for each type.
        assertEquals(ContentCounts(2, 2, 2), xtream.counts())
        assertEquals(ItemPage(emptyList(), false), xtream.items(ContentType.LIVE, MediaCategory.ALL, 2))
    }

    @Test
    fun seasonsFromBothEpisodeShapes() = runBlocking {
        // Builds one episode JSON object with its id, season, episode_num, title "E<id>" and mkv
        // extension.
        val ep = { id: Int, season: Int, num: Int -> """{"id":"$id","season":$season,"episode_num":$num,"title":"E$id","container_extension":"mkv"}""" }
        // The first reply keys episodes by season string, out of order, and names season 1. The
        // second gives a list of lists, and one of its episodes has neither a title nor an
        // episode_num.
        reply(
            """{"seasons":[{"season_number":1,"name":"Première"}],"episodes":{"2":[${ep(4, 2, 2)},${ep(3, 2, 1)}],"1":[${ep(1, 1, 1)}]}}""",
            """{"episodes":[[${ep(1, 1, 1)}],[${ep(3, 2, 1)},{"id":"4","season":"2"}]]}""",
        )
        val seasons = { id: String -> runBlocking { xtream.seasons(MediaItem("s", ContentType.SERIES, id, "S", payload = id)) } }
        // Seasons and episodes come back sorted by number. A named season keeps its name; the
        // other becomes "Saison N".
        assertEquals(listOf("Première" to listOf("E1"), "Saison 2" to listOf("E3", "E4")), seasons("9").map { s -> s.name to s.episodes.map { it.title } })
        assertEquals("$api&action=get_series_info&series_id=9", path())
        // An episode with no title and no episode_num gets the fallback "Épisode 2".
        assertEquals(listOf("Saison 1" to listOf("E1"), "Saison 2" to listOf("E3", "Épisode 2")), seasons("8").map { s -> s.name to s.episodes.map { it.title } })
        assertEquals(listOf(1, 2), seasons("9").map { it.number })
        // Series 9 is asked for twice, but only two requests reached the server, so the third call
        // is answered from data already fetched.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun guideDecodingAndStreamUrls() = runBlocking {
        val b64 = { s: String -> Base64.getEncoder().encodeToString(s.toByteArray()) }
        val now = System.currentTimeMillis() / 1000
        // Builds one EPG listing with a base64 description and start/stop times in seconds, sent
        // as strings.
        val listing = { title: String, start: Long -> """{"title":"$title","description":"${b64("Résumé")}","start_timestamp":"$start","stop_timestamp":"${start + 3600}"}""" }
        // The listings are: a title that is not base64 (kept as is); base64 titles that get
        // decoded; "Doublon", with the same start as the first listing; an empty title; and one
        // three days old. The expected result drops the last three and sorts by start, with times
        // multiplied by 1000.
        reply(
            """{"epg_listings":[${listing("Pas du base64 !", now)},${listing(b64("Journal"), now - 3600)},${listing(b64("Doublon"), now)},""" +
                """${listing("", now + 3600)},${listing(b64("Ancien"), now - 3 * 86400)}]}""",
            """{"epg_listings":[]}""",
        )
        val channel = MediaItem("s", ContentType.LIVE, "101", "Info", payload = "101")
        assertEquals(
            listOf(Programme("Journal", "Résumé", (now - 3600) * 1000, now * 1000), Programme("Pas du base64 !", "Résumé", now * 1000, (now + 3600) * 1000)),
            xtream.epg(channel),
        )
        // The short guide asks for 8 listings; full = true switches to get_simple_data_table,
        // answered by the empty second reply.
        assertEquals("$api&action=get_short_epg&stream_id=101&limit=8", path())
        xtream.epg(channel, full = true)
        assertEquals("$api&action=get_simple_data_table&stream_id=101", path())

        val b = server.url("/").toString()
        // A live item yields three candidates in order: .m3u8, .ts, then a bare path without the
        // live/ segment.
        assertEquals(listOf("${b}live/u/p/101.m3u8", "${b}live/u/p/101.ts", "${b}u/p/101"),
            xtream.streamUrls(Playable.Item(channel)))
        val movie = MediaItem("s", ContentType.MOVIE, "201", "Film", payload = "201")
        // A movie with no containerExtension gets .mp4.
        assertEquals(listOf("${b}movie/u/p/201.mp4"), xtream.streamUrls(Playable.Item(movie)))
        val series = MediaItem("s", ContentType.SERIES, "301", "Série", payload = "301")
        // An episode uses its own id and extension under series/.
        assertEquals(listOf("${b}series/u/p/1001.mkv"),
            xtream.streamUrls(Playable.Ep(Episode("1001", 1, 1, "E", "1001", "mkv"), series)))
        // A series item itself has no stream, so asking for its URLs throws IptvException.
        assertEquals(IptvException::class, runCatching { xtream.streamUrls(Playable.Item(series)) }.exceptionOrNull()!!::class)
    }
}

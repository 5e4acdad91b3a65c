/*
 * Talks to a Stalker (MAG set-top box middleware) portal through its load.php JSON API. A handshake
 * gives a session token, sent as a Bearer header with the MAC cookie on every later call; a 401
 * makes one new handshake and one retry. Listings are paged by the portal (get_ordered_list), so
 * this is the provider whose ItemPage.hasMore can be true. Playback links come from create_link
 * with the item's cmd (live and movies) or the season cmd plus the episode number (episodes).
 */
package com.garsanix.talrefen.data

import com.garsanix.talrefen.i18n.tr
import java.net.URLEncoder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

/**
 * Fournisseur portail Stalker (MAG) : jeton de session, catalogue paginé,
 * liens de lecture (create_link) et EPG.
 */
class StalkerProvider(private val sourceId: String, url: String, private val mac: String) : IptvProvider {
    private val base = Http.normalizedBase(url)
    // Origine du portail, préfixée aux logos et affiches donnés en chemin relatif.
    private val origin = base.toHttpUrlOrNull()?.let { Http.origin(it) } ?: base
    // Points d'entrée possibles ; le premier qui répond à la poignée de main est retenu.
    private val candidates: List<String> = when {
        base.endsWith("load.php") || base.endsWith("portal.php") -> listOf(base)
        base.endsWith("/c") -> listOf(base.dropLast(2) + "/server/load.php")
        else -> listOf("$base/server/load.php", "$base/stalker_portal/server/load.php")
    }

    private class Session(val endpoint: String, val token: String)

    private val mutex = Mutex()
    private var cached: Session? = null
    private val cookie = "mac=${URLEncoder.encode(mac.trim().uppercase(Locale.ROOT), "UTF-8")}; stb_lang=en; timezone=UTC"

    // Le lecteur et les téléchargements doivent s'annoncer comme le boîtier.
    override val playbackHeaders: Map<String, String> = mapOf("User-Agent" to USER_AGENT, "Cookie" to cookie)

    private fun headers(token: String?): Map<String, String> = buildMap {
        put("User-Agent", USER_AGENT)
        put("X-User-Agent", "Model: MAG250; Link: WiFi")
        put("Cookie", cookie)
        if (token != null) put("Authorization", "Bearer $token")
    }

    private fun url(endpoint: String, type: String, action: String, params: Map<String, String>): HttpUrl {
        val b = (endpoint.toHttpUrlOrNull() ?: throw IptvException(tr("L'adresse du serveur n'est pas valide.")))
            .newBuilder().addQueryParameter("type", type).addQueryParameter("action", action)
        for ((k, v) in params) b.addQueryParameter(k, v)
        return b.addQueryParameter("JsHttpRequest", "1-xml").build()
    }

    /**
     * Session en cache ; poignée de main sous verrou si aucune, ou si [stale] est celle que le
     * portail vient de refuser. Renvoie la dernière erreur si aucun point d'entrée ne répond.
     */
    private suspend fun session(stale: Session? = null): Session = mutex.withLock {
        cached?.takeIf { it !== stale }?.let { return@withLock it }
        var last: IptvException? = null
        for (endpoint in stale?.let { listOf(it.endpoint) } ?: candidates) {
            try {
                val js = J.obj(J.obj(J.parse(Http.get(url(endpoint, "stb", "handshake", mapOf("token" to "")), headers(null))))?.opt("js"))
                val token = J.str(js?.opt("token")) ?: throw notPortal()
                return@withLock Session(endpoint, token).also { cached = it }
            } catch (e: IptvException) {
                last = e
            }
        }
        throw last ?: notPortal()
    }

    /** Appel authentifié : renvoie le champ "js" de la réponse. */
    private suspend fun call(type: String, action: String, params: Map<String, String> = emptyMap()): Any? {
        var s = session()
        val text = try {
            Http.get(url(s.endpoint, type, action, params), headers(s.token))
        } catch (e: IptvException) {
            if (e.httpCode != 401) throw e
            s = session(stale = s)
            Http.get(url(s.endpoint, type, action, params), headers(s.token))
        }
        return J.obj(J.parse(text))?.opt("js")
    }

    private fun notPortal() =
        IptvException(tr("Ce serveur ne répond pas comme un portail Stalker. Vérifiez l'adresse."), isDecoding = true)

    private fun macRefused() = IptvException(tr("Adresse MAC refusée par le portail."))

    override suspend fun authenticate(): AccountInfo {
        val profile = try {
            J.obj(call("stb", "get_profile", mapOf("hd" to "1")))
        } catch (e: IptvException) {
            if (e.httpCode == 401 || e.httpCode == 403) throw macRefused()
            if (e.isDecoding || e.httpCode == 404) throw notPortal()
            throw e
        } ?: throw notPortal()
        val status = J.int(profile.opt("status"))
        if ((status != null && status != 0) || J.str(profile.opt("id")) == null || J.str(profile.opt("block_msg")) != null)
            throw macRefused()
        // Échéance : celle du profil, sinon celle des informations du compte (champ "phone").
        val expiry = date(J.str(profile.opt("end_date"))) ?: try {
            date(J.str(J.obj(call("account_info", "get_main_info"))?.opt("phone")))
        } catch (e: IptvException) {
            null
        }
        return AccountInfo(expiry, "Active")
    }

    /** "yyyy-MM-dd HH:mm:ss" en UTC ; "0000-00-00…" ou illisible → null. */
    private fun date(text: String?): Long? {
        if (text == null || text.startsWith("0000")) return null
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = UTC; isLenient = false }
        return try { f.parse(text.trim())?.time } catch (e: ParseException) { null }
    }

    private fun kind(type: ContentType) = when (type) {
        ContentType.LIVE -> "itv"
        ContentType.MOVIE -> "vod"
        ContentType.SERIES -> "series"
    }

    // Le portail filtre les chaînes par "genre", films et séries par "category".
    private suspend fun list(type: ContentType, categoryId: String, page: Int): JSONObject? = J.obj(call(
        kind(type), "get_ordered_list",
        mapOf((if (type == ContentType.LIVE) "genre" else "category") to categoryId, "p" to page.toString()),
    ))

    private fun hasMore(js: JSONObject?, page: Int): Boolean {
        val per = J.int(js?.opt("max_page_items")) ?: return false
        return per > 0 && page * per < (J.int(js?.opt("total_items")) ?: 0)
    }

    override suspend fun counts(): ContentCounts = coroutineScope {
        val n = ContentType.values().map { t -> async { J.int(list(t, "*", 1)?.opt("total_items")) ?: 0 } }
        ContentCounts(n[0].await(), n[1].await(), n[2].await())
    }

    override suspend fun categories(type: ContentType): List<MediaCategory> {
        val arr = J.arr(call(kind(type), if (type == ContentType.LIVE) "get_genres" else "get_categories"))
        // "*" est la catégorie « tout » du portail : remplacée par ALL, placée en tête.
        return listOf(MediaCategory.ALL) + arr.mapNotNull { v ->
            val o = v as? JSONObject ?: return@mapNotNull null
            val id = J.str(o.opt("id"))?.takeIf { it != "*" } ?: return@mapNotNull null
            MediaCategory(id, J.str(o.opt("title")) ?: tr("Catégorie %@", id))
        }
    }

    override suspend fun items(type: ContentType, category: MediaCategory, page: Int): ItemPage {
        val js = list(type, if (category.id == MediaCategory.ALL.id) "*" else category.id, page)
        val items = J.arr(js?.opt("data")).mapNotNull { (it as? JSONObject)?.let { o -> toItem(type, o) } }
        return ItemPage(items, hasMore(js, page))
    }

    /** Le payload est la commande du portail (direct, films) ou l'id de la série. */
    private fun toItem(type: ContentType, o: JSONObject): MediaItem? {
        val id = J.str(o.opt("id")) ?: return null
        val live = type == ContentType.LIVE
        return MediaItem(
            sourceId = sourceId, type = type, key = id,
            name = J.str(o.opt("name")) ?: when (type) {
                ContentType.LIVE -> tr("Chaîne %@", id)
                ContentType.MOVIE -> tr("Film %@", id)
                ContentType.SERIES -> tr("Série %@", id)
            },
            imageUrl = image(o.opt(if (live) "logo" else "screenshot_uri")),
            number = if (live) J.int(o.opt("number")) else null,
            categoryId = J.str(o.opt(if (live) "tv_genre_id" else "category_id")),
            payload = if (type == ContentType.SERIES) id else J.str(o.opt("cmd")) ?: return null,
            year = J.str(o.opt("year"))?.take(4),
            rating = J.str(o.opt("rating_imdb")),
            epgId = J.str(o.opt("xmltv_id")),
        )
    }

    /** URL d'image absolue ; un chemin relatif reçoit l'origine du portail. */
    private fun image(value: Any?): String? {
        val s = J.str(value)?.trim() ?: return null
        return J.image(s) ?: if (s.contains("://")) null else origin + (if (s.startsWith("/")) s else "/$s")
    }

    /** Toutes les pages d'une liste paginée (50 au plus). */
    private suspend fun all(type: String, action: String, params: Map<String, String>): List<JSONObject> {
        val out = ArrayList<JSONObject>()
        for (p in 1..50) {
            val js = J.obj(call(type, action, params + ("p" to p.toString())))
            out += J.arr(js?.opt("data")).filterIsInstance<JSONObject>()
            if (!hasMore(js, p)) break
        }
        return out
    }

    /** Saisons (season_id=0), puis les épisodes de chacune (season_id = id de la saison). */
    override suspend fun seasons(series: MediaItem): List<Season> {
        val params = mapOf("movie_id" to series.payload, "season_id" to "0", "episode_id" to "0")
        return all("series", "get_ordered_list", params).mapIndexedNotNull { i, s ->
            val sid = J.str(s.opt("id")) ?: return@mapIndexedNotNull null
            val num = sid.substringAfterLast(':').toIntOrNull() ?: (i + 1)
            val episodes = all("series", "get_ordered_list", params + ("season_id" to sid)).mapIndexedNotNull { j, e ->
                val n = J.int(e.opt("series_number")) ?: (j + 1)
                // create_link demande la commande de la saison et le numéro d'épisode (series=n).
                val cmd = J.str(e.opt("cmd")) ?: J.str(s.opt("cmd")) ?: return@mapIndexedNotNull null
                Episode(
                    id = J.str(e.opt("id")) ?: "$sid:$n", season = num, number = n,
                    title = J.str(e.opt("name")) ?: tr("Épisode %@", n), payload = cmd,
                    imageUrl = image(e.opt("screenshot_uri")), plot = J.str(e.opt("description")),
                )
            }
            Season(num, J.str(s.opt("name")) ?: tr("Saison %@", num), episodes.sortedBy { it.number })
        }.sortedBy { it.number }
    }

    override suspend fun streamUrls(playable: Playable): List<String> {
        val js = when (playable) {
            is Playable.Item -> when (playable.item.type) {
                ContentType.LIVE -> call("itv", "create_link", mapOf("cmd" to playable.item.payload))
                ContentType.MOVIE -> call("vod", "create_link", mapOf("cmd" to playable.item.payload))
                ContentType.SERIES -> null
            }
            is Playable.Ep -> call(
                "vod", "create_link",
                mapOf("cmd" to playable.episode.payload, "series" to playable.episode.number.toString()),
            )
        }
        // La commande rendue est de la forme "ffmpeg http://…" ou "auto http://…".
        val link = J.str(J.obj(js)?.opt("cmd"))?.trim()?.replace(CMD_PREFIX, "")
        if (link == null || !(link.startsWith("http://", true) || link.startsWith("https://", true)))
            throw IptvException(tr("Aucun lien de lecture n'a été fourni pour ce contenu."))
        return listOf(link)
    }

    override suspend fun epg(channel: MediaItem, full: Boolean): List<Programme> {
        if (channel.type != ContentType.LIVE) return emptyList()
        val rows = if (full) {
            // Grille complète : aujourd'hui et demain (jours UTC, comme le cookie timezone).
            listOf(0, 1).flatMap { d ->
                val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = UTC }
                    .format(Date(System.currentTimeMillis() + d * 86_400_000L))
                all("itv", "get_simple_data_table", mapOf("ch_id" to channel.key, "date" to day))
            }
        } else {
            J.arr(call("itv", "get_short_epg", mapOf("ch_id" to channel.key, "size" to "10"))).filterIsInstance<JSONObject>()
        }
        return rows.mapNotNull { o ->
            val start = (J.long(o.opt("start_timestamp")) ?: return@mapNotNull null) * 1000
            val end = (J.long(o.opt("stop_timestamp")) ?: return@mapNotNull null) * 1000
            val title = J.str(o.opt("name")) ?: return@mapNotNull null
            Programme(title, J.str(o.opt("descr")), start, end).takeIf { end > start }
        }.distinctBy { it.start }.sortedBy { it.start }
    }

    private companion object {
        const val USER_AGENT = "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) " +
            "MAG200 stbapp ver: 2 rev: 250 Safari/533.3"
        val CMD_PREFIX = Regex("^(ffmpeg|auto)\\s+", RegexOption.IGNORE_CASE)
        val UTC: TimeZone = TimeZone.getTimeZone("UTC")
    }
}

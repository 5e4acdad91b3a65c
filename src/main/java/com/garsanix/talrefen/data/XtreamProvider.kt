/*
 * Talks to an Xtream Codes style server through its player_api.php endpoint to check the account,
 * count and list content, build series seasons, fetch programme guides and build playback URLs.
 * Every API request goes through api, which adds the trimmed username and the password as query
 * parameters on the origin-reduced base and parses the reply with J. Two concurrent maps keep the
 * unfiltered item list per content type and the seasons per series payload for the life of the
 * provider, and nothing clears them. streamUrls builds paths from the same base and credentials,
 * so an item's payload must be the server's stream or series id.
 */
package com.garsanix.talrefen.data

import com.garsanix.talrefen.i18n.tr
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fournisseur Xtream Codes (API player_api.php) : catalogue, EPG et liens
 * de lecture.
 */
class XtreamProvider(
    private val sourceId: String,
    url: String,
    username: String,
    private val password: String,
) : IptvProvider {
    /**
     * Trimmed once here, so the name sent in query parameters and the one placed in stream paths
     * match. The password is used exactly as given.
     */
    private val username: String = username.trim()
    // Base du serveur réduite à son origine ; à défaut, l'adresse normalisée.
    private val base: String = Http.normalizedBase(url).toHttpUrlOrNull()
        ?.let { Http.origin(it) } ?: Http.normalizedBase(url)

    /**
     * Keyed by series payload. Two overlapping calls for the same series can both miss the cache
     * and fetch, and the last one to finish overwrites the entry.
     */
    private val seasonsCache = ConcurrentHashMap<String, List<Season>>()
    /**
     * Holds only the unfiltered ALL list for each type. Pages filtered by category always go to
     * the server.
     */
    private val allItemsCache = ConcurrentHashMap<ContentType, List<MediaItem>>()

    // En-têtes envoyés aux appels API comme à la lecture.
    override val playbackHeaders: Map<String, String> =
        mapOf("User-Agent" to "TalreFen/1.0 (Android)")

    /**
     * A null action requests the bare endpoint, which is what authenticate uses to get user_info.
     * Network and parse errors from Http.get or J.parse reach the caller unchanged.
     */
    private suspend fun api(action: String?, extra: Map<String, String> = emptyMap()): Any? {
        val httpUrl =
            "$base/player_api.php".toHttpUrlOrNull() ?: throw IptvException(tr("L'adresse du serveur n'est pas valide."))
        val builder = httpUrl.newBuilder()
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
        if (action != null) builder.addQueryParameter("action", action)
        for ((k, v) in extra) builder.addQueryParameter(k, v)
        val text = Http.get(builder.build(), playbackHeaders)
        return J.parse(text)
    }

    override suspend fun authenticate(): AccountInfo {
        val json = try {
            api(null)
        } catch (e: IptvException) {
            // HTTP 401 or 403 becomes a credentials message, and a decoding failure suggests the
            // address is not an Xtream server. Any other IptvException is rethrown as is.
            if (e.httpCode == 401 || e.httpCode == 403)
                throw IptvException(tr("Identifiants refusés par le serveur."))
            if (e.isDecoding)
                throw IptvException(tr("Ce serveur ne répond pas comme un serveur Xtream Codes. Vérifiez l'adresse et le port."))
            throw e
        }
        val userInfo = J.obj(J.obj(json)?.opt("user_info"))
            ?: throw IptvException(tr("Réponse inattendue du serveur Xtream."))
        // Only an explicit auth of 0 is rejected. A missing or non-numeric auth field lets
        // authentication continue.
        if (J.int(userInfo.opt("auth")) == 0)
            throw IptvException(tr("Nom d'utilisateur ou mot de passe incorrect."))

        val status = J.str(userInfo.opt("status"))
        // A missing status is accepted. Any other value, such as "Expired", aborts, while "ACTIVE"
        // passes because the comparison ignores case.
        if (status != null && !status.equals("active", ignoreCase = true))
            throw IptvException(tr("Abonnement non actif (statut : %@).", status))

        // A past expiry is dropped when the server still reports the account active. That way a
        // working account is never shown with an expired date.
        var expiry = DateParsing.expiry(userInfo.opt("exp_date"))
        if (expiry != null && expiry < System.currentTimeMillis() &&
            "active".equals(status, ignoreCase = true)) expiry = null
        return AccountInfo(expiry, status)
    }

    /**
     * A reply that is not a JSON array counts as zero.
     */
    private suspend fun count(action: String): Int =
        (api(action) as? JSONArray)?.length() ?: 0

    override suspend fun counts(): ContentCounts = coroutineScope {
        // The three requests run in parallel. If one throws, coroutineScope cancels the others and
        // counts fails.
        val live = async { count("get_live_streams") }
        val mov = async { count("get_vod_streams") }
        val ser = async { count("get_series") }
        ContentCounts(live.await(), mov.await(), ser.await())
    }

    override suspend fun categories(type: ContentType): List<MediaCategory> {
        val action = when (type) {
            ContentType.LIVE -> "get_live_categories"
            ContentType.MOVIE -> "get_vod_categories"
            ContentType.SERIES -> "get_series_categories"
        }
        val arr = J.arr(api(action))
        // The synthetic ALL entry always comes first. Entries without category_id are skipped, and
        // a missing name becomes a translated label built from the id.
        return listOf(MediaCategory.ALL) + arr.mapNotNull { v ->
            val o = v as JSONObject
            val id = J.str(o.opt("category_id")) ?: return@mapNotNull null
            MediaCategory(id, J.str(o.opt("category_name")) ?: tr("Catégorie %@", id))
        }
    }

    override suspend fun items(type: ContentType, category: MediaCategory, page: Int): ItemPage {
        // The server returns everything in one reply, so only page 1 has content and hasMore is
        // always false.
        if (page != 1) return ItemPage(emptyList(), false)
        val isAll = category.id == MediaCategory.ALL.id
        if (isAll) allItemsCache[type]?.let { return ItemPage(it, false) }
        val action = when (type) {
            ContentType.LIVE -> "get_live_streams"
            ContentType.MOVIE -> "get_vod_streams"
            ContentType.SERIES -> "get_series"
        }
        val extra = if (isAll) emptyMap() else mapOf("category_id" to category.id)
        val arr = J.arr(api(action, extra))
        val result = arr.mapNotNull { v -> toItem(type, v as JSONObject) }
        if (isAll) allItemsCache[type] = result
        return ItemPage(result, false)
    }

    /**
     * Returns null when the id field is missing, and items drops those entries. The payload equals
     * the id because seasons and streamUrls use it to address the server.
     */
    private fun toItem(type: ContentType, o: JSONObject): MediaItem? = when (type) {
        ContentType.LIVE -> {
            val id = J.str(o.opt("stream_id")) ?: return null
            MediaItem(
                sourceId = sourceId, type = type, key = id,
                name = J.str(o.opt("name")) ?: tr("Chaîne %@", id),
                imageUrl = J.image(o.opt("stream_icon")),
                number = J.int(o.opt("num")),
                categoryId = J.str(o.opt("category_id")), payload = id,
            )
        }
        ContentType.MOVIE -> {
            val id = J.str(o.opt("stream_id")) ?: return null
            MediaItem(
                sourceId = sourceId, type = type, key = id,
                name = J.str(o.opt("name")) ?: tr("Film %@", id),
                imageUrl = J.image(o.opt("stream_icon")),
                categoryId = J.str(o.opt("category_id")), payload = id,
                containerExtension = J.str(o.opt("container_extension")),
                year = J.str(o.opt("year")),
                rating = J.str(o.opt("rating")),
            )
        }
        ContentType.SERIES -> {
            val id = J.str(o.opt("series_id")) ?: return null
            MediaItem(
                sourceId = sourceId, type = type, key = id,
                name = J.str(o.opt("name")) ?: tr("Série %@", id),
                imageUrl = J.image(o.opt("cover")),
                categoryId = J.str(o.opt("category_id")), payload = id,
                year = J.str(o.opt("releaseDate"))?.take(4),
                rating = J.str(o.opt("rating")),
            )
        }
    }

    override suspend fun seasons(item: MediaItem): List<Season> {
        seasonsCache[item.payload]?.let { return it }
        val info = J.obj(api("get_series_info", mapOf("series_id" to item.payload)))
        val seasonNames = mutableMapOf<Int, String>()
        // The seasons array only supplies display names. Seasons without a number are ignored
        // here.
        for (s in J.arr(info?.opt("seasons"))) {
            val so = s as JSONObject
            val num = J.int(so.opt("season_number")) ?: continue
            J.str(so.opt("name"))?.let { seasonNames[num] = it }
        }
        val episodesAny = info?.opt("episodes")
        val rawEpisodes = mutableListOf<Any>()
        // Episodes may come as an object keyed by season or as an array of arrays. Both are
        // flattened, and each episode's own season field decides its grouping, not the key.
        if (episodesAny is JSONObject) {
            for (k in episodesAny.keys()) rawEpisodes.addAll(J.arr(episodesAny.optJSONArray(k)))
        } else if (episodesAny is JSONArray) {
            for (i in 0 until episodesAny.length()) rawEpisodes.addAll(J.arr(episodesAny.opt(i)))
        }
        val bySeason = mutableMapOf<Int, MutableList<Episode>>()
        for (e in rawEpisodes) {
            val eo = e as JSONObject
            val eid = J.str(eo.opt("id")) ?: continue
            // A missing season falls back to 1. A missing episode_num falls back to the position
            // in that season so far, so the third unnumbered episode of season 2 gets number 3.
            val sn = J.int(eo.opt("season")) ?: 1
            val list = bySeason.getOrPut(sn) { mutableListOf() }
            val num = J.int(eo.opt("episode_num")) ?: (list.size + 1)
            val epInfo = J.obj(eo.opt("info"))
            list += Episode(
                id = eid, season = sn, number = num,
                title = J.str(eo.opt("title")) ?: tr("Épisode %@", num),
                payload = eid,
                containerExtension = J.str(eo.opt("container_extension")),
                imageUrl = J.image(epInfo?.opt("movie_image")),
                plot = J.str(epInfo?.opt("plot")),
            )
        }
        // Seasons come out in ascending number. Episodes are sorted by number, and the sort is
        // stable, so duplicate numbers keep server order.
        val seasons = bySeason.keys.sorted().map { seasonNum ->
            Season(
                number = seasonNum, name = seasonNames[seasonNum] ?: tr("Saison %@", seasonNum),
                episodes = bySeason.getValue(seasonNum).sortedBy { it.number },
            )
        }
        seasonsCache[item.payload] = seasons
        return seasons
    }

    override suspend fun epg(channel: MediaItem, full: Boolean): List<Programme> {
        if (channel.type != ContentType.LIVE) return emptyList()
        // The full view asks for the whole data table, while the short view asks for at most 8
        // listings.
        val json = if (full) {
            api("get_simple_data_table", mapOf("stream_id" to channel.payload))
        } else {
            api("get_short_epg", mapOf("stream_id" to channel.payload, "limit" to "8"))
        }
        // Écarte les programmes invalides et ceux terminés avant le début de
        // la journée, puis dédoublonne par heure de début.
        val startOfToday = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
        }.timeInMillis
        val listings = J.arr(J.obj(json)?.opt("epg_listings"))
        // distinctBy keeps the first listing for each start time in server order, and only then is
        // the list sorted.
        return listings.mapNotNull { v ->
            val o = v as JSONObject
            // The server gives timestamps in seconds, so 1700000000 becomes 1700000000000
            // milliseconds.
            val start = (J.long(o.opt("start_timestamp")) ?: return@mapNotNull null) * 1000
            val end = (J.long(o.opt("stop_timestamp")) ?: return@mapNotNull null) * 1000
            // A listing missing either timestamp or a usable title is dropped.
            val title = decodeEpgText(J.str(o.opt("title"))) ?: return@mapNotNull null
            Programme(title, decodeEpgText(J.str(o.opt("description"))), start, end)
        }.filter { it.end > it.start && it.end > startOfToday }
            .distinctBy { it.start }
            .sortedBy { it.start }
    }

    /**
     * Les textes EPG Xtream peuvent être encodés en base64. On décode
     * uniquement lorsque la chaîne décodée paraît être du texte lisible ;
     * sinon on garde la valeur d’origine.
     */
    private fun decodeEpgText(value: String?): String? {
        // Null or whitespace-only input gives null, which makes epg drop a programme without a
        // title.
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) return null
        val decoded = try {
            String(Base64.getDecoder().decode(raw), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            return raw
        }
        // A replacement character marks invalid UTF-8 bytes. Control characters other than
        // newline, carriage return and tab also reject the decoding, so text that only happens to
        // be valid Base64 is kept as is.
        val printable = decoded.isNotBlank() && decoded.all { ch ->
            ch != '\uFFFD' && (!Character.isISOControl(ch) || ch == '\n' || ch == '\r' || ch == '\t')
        }
        return decoded.takeIf { printable }?.trim()?.takeIf { it.isNotEmpty() } ?: raw
    }

    private fun streamUrl(vararg segments: String): String? {
        // Returns null when the base is not a valid URL. Callers wrap this in listOfNotNull, so an
        // invalid base ends in the no-link exception.
        val builder = base.toHttpUrlOrNull()?.newBuilder() ?: return null
        // addPathSegment percent-encodes each segment, so a credential containing a slash or a
        // space stays a single path segment.
        for (s in segments) builder.addPathSegment(s)
        return builder.build().toString()
    }

    override suspend fun streamUrls(playable: Playable): List<String> {
        val urls: List<String> = when (playable) {
            is Playable.Item -> {
                val item = playable.item
                val p = item.payload
                when (item.type) {
                    // Live channels get three candidates in this order: the HLS path, the TS path,
                    // and the short form with neither prefix nor extension.
                    ContentType.LIVE -> listOfNotNull(
                        streamUrl("live", username, password, "$p.m3u8"),
                        streamUrl("live", username, password, "$p.ts"),
                        streamUrl(username, password, p),
                    )
                    ContentType.MOVIE -> {
                        // A film without a container extension defaults to mp4, and episodes below
                        // do the same.
                        val ext = item.containerExtension ?: "mp4"
                        listOfNotNull(streamUrl("movie", username, password, "$p.$ext"))
                    }
                    // A series item has no stream of its own, since its episodes play through
                    // Playable.Ep. This case therefore always ends in the exception below.
                    ContentType.SERIES -> emptyList()
                }
            }
            is Playable.Ep -> {
                val ext = playable.episode.containerExtension ?: "mp4"
                listOfNotNull(streamUrl("series", username, password, "${playable.episode.payload}.$ext"))
            }
        }
        if (urls.isEmpty()) throw IptvException(tr("Aucun lien de lecture n'a été fourni pour ce contenu."))
        return urls
    }
}

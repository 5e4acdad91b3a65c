/*
 * Serves one M3U playlist as an IPTV source. The playlist is downloaded once, parsed off the main
 * thread and cached under a mutex, and every query filters that cached list. authenticate forces a
 * reload, which also refreshes the TV guide links declared in the playlist. The guide is built
 * lazily under its own mutex from those links, limited to the playlist's EPG ids and live channel
 * names, and kept after the first build. Each series entry appears as one season holding a single
 * episode that plays the entry URL.
 */
package com.garsanix.talrefen.data

import android.util.Log
import com.garsanix.talrefen.i18n.tr
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Fournisseur de playlist M3U. */
class M3uProvider(private val sourceId: String, url: String) : IptvProvider {

    private val url: String = url.trim().let { if (it.contains("://")) it else "http://$it" }
    private val mutex = Mutex()
    private var entries: List<M3uEntry>? = null
    private var guide: XmltvGuide? = null
    private var guideUrls: List<String> = emptyList()
    private val guideMutex = Mutex()
    override val playbackHeaders = mapOf("User-Agent" to "VLC/3.0.20 LibVLC/3.0.20")

    /**
     * The lock makes concurrent callers share one download; unless forced, the cached list is
     * returned at once.
     */
    private suspend fun load(force: Boolean = false): List<M3uEntry> = mutex.withLock {
        if (!force) entries?.let { return@withLock it }
        val content = Http.get(url, playbackHeaders)
        val parsed = withContext(Dispatchers.Default) { M3uParser.parse(content) }
        // Thrown before entries and guide links are assigned, so a forced reload that yields
        // nothing keeps the previous ones.
        if (parsed.isEmpty()) throw IptvException(tr("La playlist est vide ou n'est pas au format M3U."))
        // Garde les liens du guide TV déclarés par la playlist
        guideUrls = M3uParser.guideUrls(content)
        entries = parsed
        parsed
    }

    override suspend fun authenticate(): AccountInfo {
        load(force = true)
        return AccountInfo()
    }

    override suspend fun counts(): ContentCounts {
        val e = load()
        return ContentCounts(
            e.count { it.type == ContentType.LIVE },
            e.count { it.type == ContentType.MOVIE },
            e.count { it.type == ContentType.SERIES },
        )
    }

    override suspend fun categories(type: ContentType): List<MediaCategory> {
        val groups = load().filter { it.type == type }.map { it.group }.distinct()
        if (groups.isEmpty()) return emptyList()
        return listOf(MediaCategory.ALL) + groups.map { MediaCategory(it, it) }
    }

    override suspend fun items(type: ContentType, category: MediaCategory, page: Int): ItemPage {
        // Everything fits on one page, so any later page is empty.
        if (page != 1) return ItemPage(emptyList(), false)
        val out = ArrayList<MediaItem>()
        var live = 0
        for (e in load()) {
            if (e.type != type) continue
            // The counter rises before the category filter, so a channel keeps its number in every
            // category: the third live entry is number 3 even where it is listed first.
            if (type == ContentType.LIVE) live++
            if (category.id != MediaCategory.ALL.id && e.group != category.id) continue
            out += MediaItem(
                sourceId,
                type,
                e.url,
                e.name,
                e.logo,
                if (type == ContentType.LIVE) live else null,
                e.group,
                e.url,            // l'URL sert de payload de lecture
                playsDirectly = type != ContentType.SERIES,
                epgId = e.epgId,
            )
        }
        // Pas de pagination : une seule page, numéros comptés sur toute la liste du type
        return ItemPage(out, hasMore = false)
    }

    private suspend fun guide(): XmltvGuide = guideMutex.withLock {
        guide?.let { return@withLock it }
        val all = load()
        val ids = all.mapNotNull { it.epgId }.toSet()
        val names = all.filter { it.type == ContentType.LIVE }.map { it.name.searchKey() }.toSet()
        val g = XmltvGuide(ids, names)
        // Every link feeds the same guide. A failing link is logged and skipped, while
        // cancellation is rethrown so that it is not swallowed.
        for (u in guideUrls) {
            try {
                Http.stream(u, playbackHeaders) { input -> Xmltv.parse(input, g) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Un guide indisponible ne doit pas casser l'appli, mais on l'annonce
                Log.w("IPTVHub", "TV guide not loaded: $u", e)
            }
        }
        // The guide is cached even when some links failed, so those links are not retried on later
        // calls.
        guide = g
        g
    }

    override suspend fun epg(channel: MediaItem, full: Boolean): List<Programme> {
        if (channel.type != ContentType.LIVE) return emptyList()
        // Once the playlist is loaded without guide links, there is nothing to build. While
        // entries is still null the links are unknown, so the call goes on to guide(), which loads
        // the playlist.
        if (guideUrls.isEmpty() && entries != null) return emptyList()
        val all = guide().programmesFor(channel.epgId, channel.name)
        val now = System.currentTimeMillis()
        // Without full, finished programmes are dropped and at most eight remain: for example the
        // current programme and the next seven.
        return if (full) all else all.filter { it.end > now }.take(8)
    }

    override suspend fun seasons(series: MediaItem) = listOf(
        Season(
            1,
            tr("Saison 1"),
            listOf(
                Episode(
                    series.key,
                    1,
                    1,
                    series.name,
                    series.payload,
                ),
            ),
        ),
    )

    /**
     * The payload is the entry URL, so playback uses the playlist link directly.
     */
    override suspend fun streamUrls(playable: Playable): List<String> = when (playable) {
        is Playable.Item -> listOf(playable.item.payload)
        is Playable.Ep -> listOf(playable.episode.payload)
    }
}

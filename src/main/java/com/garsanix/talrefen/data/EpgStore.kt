/*
 * Caches each live channel's programme guide, fetched from its source's provider, for twenty
 * minutes, keyed by channel id and whether the full guide was asked for. At most four fetches run
 * at once, failures are cached as empty lists, and nowAndNext picks the airing and following
 * programme.
 */
package com.garsanix.talrefen.data

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Shared cache for per-channel EPG. */
object EpgStore {

    private val cache = ConcurrentHashMap<String, Pair<Long, List<Programme>>>()
    private val requests = Semaphore(4)
    private const val TTL = 20 * 60_000L

    suspend fun get(channel: MediaItem, full: Boolean = false): List<Programme> {
        if (channel.type != ContentType.LIVE) return emptyList()
        // Full and short guides are cached apart, e.g. "42|true" and "42|false".
        val key = channel.id + "|" + full
        val now = System.currentTimeMillis()
        val hit = cache[key]
        if (hit != null && now - hit.first < TTL) {
            // A cached short EPG whose programmes have all ended is fetched again.
            if (full || hit.second.isEmpty() || hit.second.any { it.end > now }) return hit.second
        }
        val programmes = try {
            requests.withPermit { LibraryStore.provider(channel.sourceId).epg(channel, full) }
        } catch (ce: CancellationException) {
            throw ce // cancelled: rethrow without caching
        } catch (_: Exception) {
            // A failed fetch is cached as an empty result.
            cache[key] = now to emptyList()
            return emptyList()
        }
        cache[key] = now to programmes
        return programmes
    }

    fun nowAndNext(list: List<Programme>, now: Long = System.currentTimeMillis()): Pair<Programme?, Programme?> {
        val current = list.firstOrNull { it.isNow(now) }
        // Scanning in list order, next starts at or after the current programme's end, or after
        // now when nothing airs.
        val next = list.firstOrNull { it.start >= (current?.end ?: now) }
        return current to next
    }
}

package com.garsanix.talrefen.data

/** One #EXTINF entry of a playlist. */
data class M3uEntry(
    val name: String,
    val url: String,
    val logo: String?,
    val group: String,
    val epgId: String?,
    val type: ContentType,
)

/** Extended M3U reader (#EXTM3U header, #EXTINF attributes and title, then the URL line). */
object M3uParser {
    private val ATTR = Regex("""([\w-]+)="([^"]*)"""")

    fun parse(content: String): List<M3uEntry> {
        val out = ArrayList<M3uEntry>()
        var info: String? = null
        for (raw in content.lineSequence()) {
            val line = raw.trim()
            when {
                line.startsWith("#EXTINF", ignoreCase = true) -> info = line
                line.isEmpty() || line.startsWith("#") -> Unit
                info != null && line.contains("://") -> {
                    out += entry(info, line)
                    info = null
                }
                // A URL without #EXTINF, or junk text, is skipped.
                else -> info = null
            }
        }
        return out
    }

    /** Guide links declared by the #EXTM3U line (url-tvg or x-tvg-url, comma-separated). */
    fun guideUrls(content: String): List<String> {
        val header = content.lineSequence().map { it.trim() }
            .firstOrNull { it.startsWith("#EXTM3U", ignoreCase = true) } ?: return emptyList()
        val attrs = attributes(header)
        val value = attrs["url-tvg"] ?: attrs["x-tvg-url"] ?: return emptyList()
        return value.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }

    private fun attributes(line: String): Map<String, String> =
        ATTR.findAll(line).associate { it.groupValues[1].lowercase() to it.groupValues[2].trim() }

    private fun entry(info: String, url: String): M3uEntry {
        // The title follows the last comma that is outside the quoted attributes.
        val title = info.substring(info.lastIndexOf('"').coerceAtLeast(0)).substringAfter(',', "").trim()
        val attrs = attributes(info)
        val name = title.ifEmpty { attrs["tvg-name"].orEmpty() }.ifEmpty { url }
        val path = url.substringBefore('?').lowercase()
        val type = when {
            "/series/" in path -> ContentType.SERIES
            "/movie/" in path || "/movies/" in path || "/vod/" in path -> ContentType.MOVIE
            else -> ContentType.LIVE
        }
        return M3uEntry(
            name = name,
            url = url,
            logo = attrs["tvg-logo"]?.takeIf { it.isNotEmpty() },
            group = attrs["group-title"]?.takeIf { it.isNotEmpty() } ?: "—",
            epgId = attrs["tvg-id"]?.takeIf { it.isNotEmpty() },
            type = type,
        )
    }
}

/*
 * Checks that M3uParser.parse turns playlist text into M3uEntry records, and that guideUrls reads
 * guide addresses from the header. The single test feeds in a playlist that mixes tagged entries,
 * bare URLs, option lines and lines that are not URLs, then compares the exact list of entries. It
 * then checks that guide URLs are read from both the url-tvg and x-tvg-url header attributes, and
 * that the same attribute on an #EXTINF line is ignored.
 */
package com.garsanix.talrefen.data

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr")
class M3uParserTest {
    @Test
    fun entriesTypesGuidesAndJunk() {
        val text = """
            #EXTM3U url-tvg="http://g/a.xml, http://g/b.xml.gz"
            du texte
            #EXTINF:-1 tvg-id="a.fr" tvg-name="A" tvg-logo="http://l/a.png" group-title="Infos",Chaîne, A
            #EXTVLCOPT:http-user-agent=x
            http://s/u/p/1
            http://s/sans-extinf.ts
            #EXTINF:-1 tvg-name="Nom seul" tvg-logo="" group-title="",
            http://s/movie/u/p/2.mkv
            #EXTINF:-1,Épisode
            http://s/series/u/p/3.mp4?token=1
            #EXTINF:-1,Sans lien
            pas une adresse
            http://s/perdu.ts
        """.trimIndent()
        // In the expected list, the #EXTVLCOPT line between a tag and its URL is skipped. A URL
        // with no #EXTINF before it gives no entry. "Sans lien" followed by a non-URL line gives
        // nothing, and neither does the URL after it. The comma inside "Chaîne, A" stays in the
        // name. An empty title falls back to tvg-name. An empty logo and group become null and
        // "—". The type comes from /movie/ or /series/ in the path, and is LIVE otherwise.
        assertEquals(
            listOf(
                M3uEntry("Chaîne, A", "http://s/u/p/1", "http://l/a.png", "Infos", "a.fr", ContentType.LIVE),
                M3uEntry("Nom seul", "http://s/movie/u/p/2.mkv", null, "—", null, ContentType.MOVIE),
                M3uEntry("Épisode", "http://s/series/u/p/3.mp4?token=1", null, "—", null, ContentType.SERIES),
            ),
            M3uParser.parse(text),
        )
        // The quoted url-tvg value holds a comma-separated list, which is split and trimmed into
        // two URLs.
        assertEquals(listOf("http://g/a.xml", "http://g/b.xml.gz"), M3uParser.guideUrls(text))
        assertEquals(listOf("http://g/x.xml"), M3uParser.guideUrls("#EXTM3U x-tvg-url=\"http://g/x.xml\"\n"))
        // Only the #EXTM3U header line is searched, so an url-tvg attribute on an #EXTINF line
        // yields an empty list.
        assertEquals(emptyList<String>(), M3uParser.guideUrls("#EXTINF:-1 url-tvg=\"http://g/x.xml\",A\nhttp://s/1"))
    }
}

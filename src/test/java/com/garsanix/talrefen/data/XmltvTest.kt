/*
 * Checks that Xmltv.parse fills an XmltvGuide only with wanted channels and only with programmes
 * inside a time window. It also checks that several start-time zone forms give the same instants
 * and that gzip input is accepted. The helpers write XMLTV timestamps in a given offset. The same
 * document is parsed as plain and as gzipped bytes, and then read back through programmesFor, both
 * by channel id and by display name.
 */
package com.garsanix.talrefen.data

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr")
class XmltvTest {
    private val hour = 3_600_000L
    /**
     * now is truncated to a whole hour, so formatted timestamps with second precision convert back
     * to exactly the same millisecond values.
     */
    private val now = System.currentTimeMillis() / hour * hour

    /**
     * Formats ms as wall time in the given offset. An empty zone gives a UTC time with no suffix.
     * Otherwise the offset is appended without its colon, e.g. "+02:00" becomes " +0200".
     */
    private fun time(ms: Long, zone: String) = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone(if (zone.isEmpty()) "UTC" else "GMT$zone") }.format(ms) +
        if (zone.isEmpty()) "" else " " + zone.filter { it != ':' }

    /**
     * Builds a one-hour programme whose description is "D " followed by the title.
     */
    private fun programme(ch: String, title: String, start: Long, zone: String = "+0000") =
        """<programme start="${time(start, zone)}" stop="${time(start + hour, zone)}" channel="$ch"><title>$title</title><desc>D $title</desc></programme>"""

    @Test
    fun windowZonesWantedChannelsAndGzip() {
        // Only the first three a.fr programmes are expected back. "Trop vieux" (5 h ago) and "Trop
        // loin" (80 h ahead) fall outside the window, the untitled one is dropped, c.fr is not
        // wanted, and "Sans heure" has no usable start.
        val xml = """<?xml version="1.0" encoding="UTF-8"?><tv>
            <channel id="a.fr"><display-name>Chaîne A</display-name></channel>
            <channel id="b.fr"><display-name>Chaîne B</display-name></channel>
            <channel id="c.fr"><display-name>Chaîne C</display-name></channel>
            ${programme("a.fr", "Paris", now, "+02:00")}
            ${programme("a.fr", "Sans zone", now + hour, "")}
            ${programme("a.fr", "New York", now + 2 * hour, "-05:00")}
            ${programme("a.fr", "Trop vieux", now - 5 * hour)}
            ${programme("a.fr", "Trop loin", now + 80 * hour)}
            ${programme("a.fr", "", now + 3 * hour)}
            ${programme("b.fr", "Par son nom", now)}
            ${programme("c.fr", "Pas voulue", now)}
            <programme channel="a.fr" start="bientôt"><title>Sans heure</title></programme>
            </tv>""".toByteArray()
        // A gzip copy of the same document; parse has to tell the two formats apart from the bytes
        // alone.
        val gz = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(xml) } }.toByteArray()
        for (bytes in listOf(xml, gz)) {
            // Channels are wanted either by id or by display name. "chaine b" has no accent and is
            // lowercase, yet it matches "Chaîne B", so names are compared after folding case and
            // accents.
            val guide = XmltvGuide(setOf("a.fr"), setOf("chaine b"))
            Xmltv.parse(bytes.inputStream(), guide)
            // programmes is keyed by channel id, so b.fr appears even though it was wanted by
            // name.
            assertEquals(setOf("a.fr", "b.fr"), guide.programmes.keys)
            assertEquals(
                listOf(Programme("Paris", "D Paris", now, now + hour), Programme("Sans zone", "D Sans zone", now + hour, now + 2 * hour),
                    Programme("New York", "D New York", now + 2 * hour, now + 3 * hour)),
                guide.programmesFor("a.fr", "A"),
            )
            // An unknown id falls back to the name, and "CHAÎNE B" reaches the b.fr programmes.
            assertEquals(listOf("Par son nom"), guide.programmesFor("inconnu.fr", "CHAÎNE B").map { it.title })
        }
    }
}

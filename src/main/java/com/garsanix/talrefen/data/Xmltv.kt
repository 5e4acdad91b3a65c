/*
 * Streams an XMLTV document, gzip-compressed or plain, through a pull parser and fills the given
 * XmltvGuide. Channel elements map the search key of each wanted display name to its channel id.
 * Programme elements are held in local variables until their end tag, then kept only if complete,
 * inside the time window and on a wanted channel. A name-matched id only counts after its channel
 * element has been read, so programmes that appear earlier are kept only if their id is in
 * wantedIds.
 */
package com.garsanix.talrefen.data

import android.util.Xml
import java.io.BufferedInputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPInputStream
import org.xmlpull.v1.XmlPullParser

object Xmltv {

    /**
     * Retention window around the current time: programmes that ended more than 3 hours ago, or
     * that start 3 days or more ahead, are dropped.
     */
    private const val KEEP_PAST = 3 * 3600_000L         // 3 heures d'historique
    private const val KEEP_FUTURE = 3 * 24 * 3600_000L  // 3 jours a venir

    /**
     * Parse une source XMLTV (.xml ou .xml.gz) en streaming. Ne conserve que
     * les chaines souhaitees (par id ou nom) et une fenetre temporelle
     * raisonnable.
     */
    fun parse(input: InputStream, guide: XmltvGuide) {
        val buffered = BufferedInputStream(input)
        // Peeks at the first two bytes and rewinds, so the gzip magic 0x1F 0x8B can choose the
        // decoder without losing any input.
        buffered.mark(2)
        val b1 = buffered.read()
        val b2 = buffered.read()
        buffered.reset()
        val stream: InputStream =
            if (b1 == 0x1F && b2 == 0x8B) GZIPInputStream(buffered) else buffered

        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(stream, null)

        val now = System.currentTimeMillis()
        val zoned = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        val noZone = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply {
            // Timestamps without an offset are read as UTC.
            timeZone = TimeZone.getTimeZone("UTC")
        }

        var channelId: String? = null
        var pChannel: String? = null
        var pStart: Long? = null
        var pStop: Long? = null
        var pTitle: String? = null
        var pDesc: String? = null

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "channel" -> channelId = parser.getAttributeValue(null, "id")
                    "display-name" -> {
                        val id = channelId
                        // Names are compared in searchKey form, and the first channel id seen for
                        // a name wins.
                        val name = parser.nextText().searchKey()
                        if (id != null && name in guide.wantedNames && name !in guide.idByName) {
                            guide.idByName[name] = id
                        }
                        // nextText() a consomme la balise fermante.
                    }
                    "programme" -> {
                        pChannel = parser.getAttributeValue(null, "channel")
                        pStart = parseTime(zoned, noZone, parser.getAttributeValue(null, "start"))
                        pStop = parseTime(zoned, noZone, parser.getAttributeValue(null, "stop"))
                        // Cleared for each programme so a previous title or description cannot
                        // carry over into this one.
                        pTitle = null
                        pDesc = null
                    }
                    "title" -> if (pChannel != null && pTitle == null) pTitle = parser.nextText().trim()
                    "desc" -> if (pChannel != null && pDesc == null) pDesc = parser.nextText().trim()
                }
                XmlPullParser.END_TAG -> when (parser.name) {
                    "channel" -> channelId = null
                    "programme" -> {
                        val ch = pChannel
                        val start = pStart
                        val stop = pStop
                        val title = pTitle
                        // Example: a stop two hours before now passes the KEEP_PAST test, while a
                        // start four days ahead fails the KEEP_FUTURE test.
                        if (ch != null && start != null && stop != null && stop > start &&
                            !title.isNullOrEmpty() &&
                            stop > now - KEEP_PAST && start < now + KEEP_FUTURE &&
                            guide.isWanted(ch)
                        ) {
                            guide.programmes.getOrPut(ch) { mutableListOf() }
                                .add(Programme(title, pDesc?.takeIf { it.isNotEmpty() }, start, stop))
                        }
                        // Clearing the channel means later title or desc tags outside a programme
                        // are ignored.
                        pChannel = null
                    }
                }
            }
            event = parser.next()
        }
    }

    private fun parseTime(zoned: SimpleDateFormat, noZone: SimpleDateFormat, raw: String?): Long? {
        val s = raw?.trim() ?: return null
        // Exactly 14 characters are parsed without a zone and longer strings with an offset. Any
        // parse failure returns null, which drops the programme.
        if (s.length < 14) return null
        return try {
            val date = if (s.length > 14) zoned.parse(s) else noZone.parse(s)
            date?.time
        } catch (e: Exception) {
            null
        }
    }
}

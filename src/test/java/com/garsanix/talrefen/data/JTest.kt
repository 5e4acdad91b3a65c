/*
 * Checks how J parses and converts loose JSON values from servers, and how DateParsing.expiry
 * reads expiry times.
 */
package com.garsanix.talrefen.data

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr")
class JTest {
    @Test
    fun lenientValuesAndExpiry() {
        for (text in listOf("", "hello", "<html></html>", "12abc")) {
            // Each non-JSON text must fail with an IptvException flagged as a decoding error.
            assertTrue(text, runCatching { J.parse(text) }.exceptionOrNull().let { it is IptvException && it.isDecoding })
        }
        assertEquals(listOf("txt", 12, true, 1), listOf(J.parse("\"txt\""), J.parse(" 12 "), J.parse("true"), J.arr(J.parse("[1]")).single()))
        assertTrue(J.obj(J.parse("{}")) is JSONObject && J.arr(J.parse("{}")).isEmpty())
        // Whole doubles drop the ".0", while JSON null and blank strings become null.
        assertEquals(listOf("3", "2.5", null, null, "7"), listOf(J.str(3.0), J.str(2.5), J.str(JSONObject.NULL), J.str(" "), J.str(7)))
        // Decimal text is truncated, so "12.7" gives 12, and non-numeric text gives null.
        assertEquals(listOf(12L, 12L, null, 40L), listOf(J.long(" 12 "), J.long("12.7"), J.long("x"), J.long(JSONArray("[40]").get(0))))
        // A bare relative file name is rejected; an absolute URL is trimmed but keeps its case.
        assertEquals(listOf(null, "HTTPS://x/a.png"), listOf(J.image("logo.png"), J.image(" HTTPS://x/a.png ")))
        // Seconds become milliseconds, so 1700000000 gives 1_700_000_000_000. Zero, the text
        // "null" and JSON null all give null.
        assertEquals(listOf(1_700_000_000_000L, 1_700_000_000_000L, null, null, null),
            listOf("1700000000", 1700000000, 0, "null", JSONObject.NULL).map { DateParsing.expiry(it) })
    }
}

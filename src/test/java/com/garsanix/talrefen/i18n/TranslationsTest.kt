/*
 * Checks the translation table against the source tree and checks that switching languages at
 * runtime works. The first test collects every literal tr("…") key in the Kotlin and Java sources,
 * plus the tab labels. For seven languages it then requires a non-blank value in translations.json
 * with the same number of %@ markers as the key. The second test switches languages and reads a
 * string and the text direction.
 */
package com.garsanix.talrefen.i18n

import com.garsanix.talrefen.Tab
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr")
class TranslationsTest {
    @Test
    fun everyKeyHasEachLanguageWithItsPlaceholders() {
        // Matches tr(" not preceded by a word character or a dot, so calls such as x.tr( or str(
        // are skipped. Group 1 captures the literal, including escaped characters, which are
        // unescaped next.
        val literal = Regex("""(?<![\w.])tr\("((?:[^"\\]|\\.)*)"""")
        // Tab labels go through tr(key); in French they are the keys themselves.
        val keys = File("src/main/java").walk().filter { it.extension == "kt" || it.extension == "java" }
            .flatMap { f -> literal.findAll(f.readText()).map { it.groupValues[1].replace(Regex("""\\(.)"""), "$1") } }
            .toSet() + Tab.entries.map { it.label }
        // Both paths are relative to the module directory, which is the working directory of the
        // tests.
        val root = JSONObject(File("src/main/assets/translations.json").readText())
        // A key missing from a language gives "" from optString and counts as blank.
        // split("%@").size is the marker count plus one, e.g. 3 for two markers, and any mismatch
        // is reported as "lang: key".
        val bad = listOf("en", "ar", "es", "de", "it", "pt", "tr").flatMap { lang ->
            keys.filter { k -> root.getJSONObject(lang).optString(k).let { it.isBlank() || it.split("%@").size != k.split("%@").size } }
                .map { "$lang: $it" }
        }
        assertEquals(emptyList<String>(), bad)
    }

    @Test
    fun changingLanguageSwitchesTextsAndDirection() {
        // French is the key language, so tr returns the key unchanged in French. Arabic must
        // switch to right-to-left, and French must switch back.
        AppSettings.changeLanguage(AppLanguage.ENGLISH)
        assertEquals("Settings", tr("Réglages"))
        AppSettings.changeLanguage(AppLanguage.ARABIC)
        assertTrue(AppSettings.isRtl)
        AppSettings.changeLanguage(AppLanguage.FRENCH)
        assertEquals("Réglages", tr("Réglages"))
        assertFalse(AppSettings.isRtl)
    }
}

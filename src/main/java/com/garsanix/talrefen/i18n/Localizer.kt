package com.garsanix.talrefen.i18n

import android.content.Context
import android.util.Log

import androidx.compose.runtime.mutableStateOf

import kotlin.sequences.asSequence

import org.json.JSONObject

/**
 * Strings live in assets/translations.json.
 *
 * "French is the key": the UI is written in French everywhere, so French shows
 * the key itself, and missing translations fall back to the French text rather
 * than an empty string. The read of [codeState] makes Compose recompose on a
 * language change.
 */
object Localizer {

    /**
     * Stays French until AppSettings.init sets it, so earlier lookups return the keys.
     */
    private val codeState = mutableStateOf("fr")
    var code: String
        get() = codeState.value
        set(value) {
            codeState.value = value
        }

    // language code -> (French key -> translation)
    @Volatile
    private var table: Map<String, Map<String, String>> = emptyMap()

    fun init(context: Context) {
        // Any read or parse error leaves the table empty, so every lookup falls back to the French
        // key.
        table = try {
            val json = context.assets.open("translations.json")
                .bufferedReader().use { it.readText() }
            val root = JSONObject(json)
            // Expected shape: {"lang": {"French key": "text"}}. One malformed language object
            // empties the whole table.
            root.keys().asSequence().associateWith { lang ->
                val entries = root.getJSONObject(lang)
                entries.keys().asSequence().associateWith { entries.getString(it) }
            }
        } catch (e: Exception) {
            Log.e("IPTVHub", "Translations not loaded", e)
            emptyMap()
        }
    }

    fun translate(key: String): String {
        // Reading code subscribes the calling composition to language changes.
        val current = code
        if (current == "fr") return key
        // A missing language or key falls back to the French key.
        return table[current]?.get(key) ?: key
    }
}

package com.garsanix.talrefen.data

import com.garsanix.talrefen.i18n.tr
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** Lenient JSON helpers for server replies whose field types vary (numbers as text and so on). */
object J {
    /** Parses an object, an array or a plain value; text that is not JSON is a decoding error. */
    fun parse(text: String): Any? {
        val trimmed = text.trim()
        val value = try {
            JSONTokener(trimmed).nextValue()
        } catch (e: Exception) {
            null
        }
        if (value !is JSONObject && value !is JSONArray && (trimmed.isEmpty() || value is String && !trimmed.startsWith("\""))) {
            throw IptvException(tr("La réponse du serveur est illisible. Vérifiez l'adresse."), isDecoding = true)
        }
        return value
    }

    fun obj(value: Any?): JSONObject? = value as? JSONObject

    /** The elements of an array; anything else gives an empty list. */
    fun arr(value: Any?): List<Any> {
        val a = value as? JSONArray ?: return emptyList()
        return List(a.length()) { a.get(it) }
    }

    /** Text of a value: numbers as text; null, JSON null and blank text give null. */
    fun str(value: Any?): String? = when (value) {
        null, JSONObject.NULL -> null
        is String -> value.takeIf { it.isNotBlank() }
        is Double -> if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
        is Number, is Boolean -> value.toString()
        else -> null
    }

    fun long(value: Any?): Long? = when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: value.trim().toDoubleOrNull()?.toLong()
        else -> null
    }

    fun int(value: Any?): Int? = long(value)?.toInt()

    /** A usable http(s) image URL, or null. */
    fun image(value: Any?): String? =
        str(value)?.trim()?.takeIf { it.startsWith("http://", true) || it.startsWith("https://", true) }
}

/** Date fields of server replies. */
object DateParsing {
    /** Xtream exp_date: seconds since the epoch (number or text); null, "null" or 0 mean none. */
    fun expiry(value: Any?): Long? {
        val seconds = J.long(value) ?: return null
        return if (seconds <= 0) null else seconds * 1000
    }
}

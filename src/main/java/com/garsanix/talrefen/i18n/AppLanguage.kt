package com.garsanix.talrefen.i18n

import android.content.res.Resources

/** The eight languages the app ships, plus the phone's own language. */
enum class AppLanguage(val code: String?, private val nativeLabel: String?) {
    SYSTEM(null, null),
    FRENCH("fr", "Français"),
    ENGLISH("en", "English"),
    ARABIC("ar", "العربية"),
    SPANISH("es", "Español"),
    GERMAN("de", "Deutsch"),
    ITALIAN("it", "Italiano"),
    PORTUGUESE("pt", "Português"),
    TURKISH("tr", "Türkçe");

    /**
     * The SYSTEM label goes through tr, so it is shown in whichever language is currently active.
     */
    val nativeName: String get() = nativeLabel ?: tr("Langue du téléphone")

    /** Resolved two-letter code, falling back to English when the phone language is unsupported. */
    fun resolvedCode(): String = code ?: run {
        // Only the phone's primary locale is checked, and only when this is called.
        val phone = Resources.getSystem().configuration.locales[0].language
        if (phone in SUPPORTED) phone else "en"
    }

    companion object {
        /**
         * Keep in step with the codes above. A phone language missing here falls back to English.
         */
        val SUPPORTED = listOf("fr", "en", "ar", "es", "de", "it", "pt", "tr")
    }
}

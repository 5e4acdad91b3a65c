/*
 * Light, dark or automatic appearance choices, each with a translated title.
 */
package com.garsanix.talrefen.i18n

enum class AppearanceMode {
    AUTOMATIC, LIGHT, DARK;

    val title: String get() = when (this) {
        AUTOMATIC -> tr("Automatique")
        LIGHT -> tr("Clair")
        DARK -> tr("Sombre")
    }
}

package com.garsanix.talrefen.i18n

/** Which player opens the streams. */
enum class PlayerEngine {
    BUILT_IN, EXTERNAL;

    val title: String get() = when (this) {
        BUILT_IN -> tr("Lecteur intégré")
        EXTERNAL -> tr("Application externe")
    }
}

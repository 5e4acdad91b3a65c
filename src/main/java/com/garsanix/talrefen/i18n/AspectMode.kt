package com.garsanix.talrefen.i18n

/** How the video fills the screen (the player's resize mode). */
enum class AspectMode {
    FIT, FILL, ZOOM;

    val title: String get() = when (this) {
        FIT -> tr("Adapter")
        FILL -> tr("Étirer")
        ZOOM -> tr("Zoomer")
    }
}

package com.garsanix.talrefen.ui

import com.garsanix.talrefen.i18n.tr

// Filtres de la recherche

enum class SearchFilter {
    /**
     * Declaration order fixes the ordinals, so reordering changes any ordinal-based logic.
     */
    ALL,
    LIVE,
    MOVIE,
    SERIES,
    CATEGORY;

    /** Chip label: the translated name and its count, ALL without one. */
    fun display(count: Int): String = when (this) {
        ALL -> tr("Tout")
        LIVE -> tr("Chaînes") + " ($count)"
        MOVIE -> tr("Films") + " ($count)"
        SERIES -> tr("Séries") + " ($count)"
        CATEGORY -> tr("Catégories") + " ($count)"
    }
}

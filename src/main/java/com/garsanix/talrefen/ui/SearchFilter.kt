package com.garsanix.talrefen.ui

// Filtres de la recherche

private enum class SearchFilter {
    /**
     * Declaration order fixes the ordinals, so reordering changes any ordinal-based logic.
     */
    ALL,
    LIVE,
    MOVIE,
    SERIES,
    CATEGORY
}

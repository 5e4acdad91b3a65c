package com.garsanix.talrefen.ui

import com.garsanix.talrefen.data.MediaItem

/** Résultats de la recherche : catégories, direct, films et séries. */
data class SearchResults(
    val categories: List<CategoryResult> = emptyList(),
    val live: List<MediaItem> = emptyList(),
    val movies: List<MediaItem> = emptyList(),
    val series: List<MediaItem> = emptyList(),
) {
    /**
     * True only when all four lists are empty, as in a default-constructed instance.
     */
    val isEmpty get() = categories.isEmpty() && live.isEmpty() && movies.isEmpty() && series.isEmpty()
}

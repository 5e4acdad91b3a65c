package com.garsanix.talrefen.data

import com.garsanix.talrefen.i18n.tr
import kotlinx.serialization.Serializable

/** Section of a catalogue: live channels, movies or series. */
@Serializable
enum class ContentType {
    LIVE, MOVIE, SERIES;

    /** Translated plural label, e.g. for search results. */
    val plural: String get() = when (this) {
        LIVE -> tr("Chaînes")
        MOVIE -> tr("Films")
        SERIES -> tr("Séries")
    }
}

/** A provider category; [ALL] stands for the whole section. */
data class MediaCategory(val id: String, val name: String) {
    companion object {
        val ALL: MediaCategory get() = MediaCategory("ALL", tr("Tout"))
    }
}

/** Number of items per section. */
data class ContentCounts(val live: Int = 0, val movies: Int = 0, val series: Int = 0)

/** How the categories of a section are ordered. */
@Serializable
enum class CategorySort { PROVIDER, ALPHABETICAL, REVERSE, CUSTOM }

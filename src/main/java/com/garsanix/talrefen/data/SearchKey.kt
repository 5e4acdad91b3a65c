package com.garsanix.talrefen.data

import java.text.Normalizer

/** Cle de recherche tolerante : retire les accents, met en minuscules. */
fun String.searchKey(): String =
    Normalizer.normalize(this, Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")
        .lowercase()

/**
 * The query is trimmed and normalised the same way, so a blank query matches every string.
 */
fun String.matchesSearch(query: String): Boolean =
    searchKey().contains(query.trim().searchKey())

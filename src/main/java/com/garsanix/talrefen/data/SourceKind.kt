/*
 * Serializable kinds of source, each carrying a full title and a shorter title.
 */
package com.garsanix.talrefen.data

import kotlinx.serialization.Serializable

@Serializable
enum class SourceKind(val title: String, val shortTitle: String) {
    XTREAM("Xtream Codes", "Xtream"),
    M3U("M3U / M3U8", "M3U"),
    STALKER("Stalker Portal", "Stalker"),
}

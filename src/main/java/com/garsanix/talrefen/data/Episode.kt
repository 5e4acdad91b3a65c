/*
 * Serializable episode record, numbered within its season, with optional container extension,
 * image URL, plot and extra text.
 */
package com.garsanix.talrefen.data

import kotlinx.serialization.Serializable

@Serializable
data class Episode(
    val id: String,
    val season: Int,
    val number: Int,
    val title: String,
    val payload: String,
    val containerExtension: String? = null,
    val imageUrl: String? = null,
    val plot: String? = null,
    val extra: String? = null,
)

/*
 * Holds one media entry from a source; its computed id keeps equal keys from different sources or
 * content types apart.
 */
package com.garsanix.talrefen.data

import kotlinx.serialization.Serializable

/**
 * Only the five parameters without defaults are required, and id has no backing field, so it is
 * never serialized.
 */
@Serializable
data class MediaItem(
    val sourceId: String,
    val type: ContentType,
    val key: String,
    val name: String,
    val imageUrl: String? = null,
    val number: Int? = null,
    val categoryId: String? = null,
    val payload: String,
    val containerExtension: String? = null,
    val year: String? = null,
    val rating: String? = null,
    val extra: String? = null,
    val playsDirectly: Boolean = false,
    val epgId: String? = null
) {
    /** Composite identifier made of source, type name and key. */
    val id: String get() = "$sourceId|${type.name}|$key"
}

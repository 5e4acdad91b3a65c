/*
 * A serializable sealed type holds either one media item or an episode together with its series.
 */
package com.garsanix.talrefen.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Lecture générique : film/live OU épisode. */
@Serializable
sealed class Playable {
    /**
     * SerialName sets each case's type tag when serialized.
     */
    @Serializable @SerialName("item") data class Item(val item: MediaItem) : Playable()
    @Serializable @SerialName("episode") data class Ep(val episode: Episode, val series: MediaItem) : Playable()
}

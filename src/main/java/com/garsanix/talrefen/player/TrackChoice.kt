package com.garsanix.talrefen.player

import androidx.media3.common.TrackGroup

/** A selectable track within a track group. */
data class TrackChoice(
    val key: String,
    val name: String,
    val group: TrackGroup,
    val index: Int,
    val selected: Boolean,
)

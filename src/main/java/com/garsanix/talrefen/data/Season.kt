package com.garsanix.talrefen.data

/** Une saison d'une serie et ses episodes. */
data class Season(
    val number: Int,
    val name: String,
    val episodes: List<Episode>,
)

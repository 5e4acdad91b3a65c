/*
 * Extension properties flatten a Playable into one id, source, title, subtitle, image and live
 * flag by branching on its two cases. Episode ids join the series and episode ids with "|ep|", and
 * episodes take their source and title from their series.
 */
package com.garsanix.talrefen.data

import com.garsanix.talrefen.i18n.tr

// ---- Derived helpers on Playable (covers both VOD/live items and episodes) ----
val Playable.id: String get() = when (this) {
    is Playable.Item -> item.id
    is Playable.Ep -> series.id + "|ep|" + episode.id
}
val Playable.sourceId: String get() = when (this) {
    is Playable.Item -> item.sourceId
    is Playable.Ep -> series.sourceId
}
val Playable.title: String get() = when (this) {
    is Playable.Item -> item.name
    is Playable.Ep -> series.name
}
val Playable.subtitle: String? get() = when (this) {
    is Playable.Item -> if (item.type == ContentType.LIVE) tr("En direct") else item.year
    is Playable.Ep -> tr("S%@ · E%@ — %@", episode.season, episode.number,
        episode.title)
}
/**
 * An episode falls back to its series image when it has none.
 */
val Playable.imageUrl: String? get() = when (this) {
    is Playable.Item -> item.imageUrl
    is Playable.Ep -> episode.imageUrl ?: series.imageUrl
}
val Playable.isLive: Boolean get() = this is Playable.Item && item.type == ContentType.LIVE

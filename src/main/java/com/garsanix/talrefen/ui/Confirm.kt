/*
 * Describes each confirmation prompt the screens can raise, each with a translated title; only
 * source deletion adds a message, and its title names the source.
 */
package com.garsanix.talrefen.ui

import com.garsanix.talrefen.data.PlaylistSource
import com.garsanix.talrefen.i18n.tr

sealed class Confirm(val title: String, val message: String? = null) {
    class DeleteSource(val source: PlaylistSource) : Confirm(
        tr("Supprimer « %@ » ?", source.name),
        tr("Ses favoris et son historique seront aussi supprimés."),
    )
    data object History : Confirm(tr("Effacer l'historique et le temps de visionnage ?"))
    data object Favorites : Confirm(tr("Effacer tous les favoris ?"))
}

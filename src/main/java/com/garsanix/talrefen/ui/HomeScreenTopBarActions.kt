/*
 * Fills the home top bar with icon buttons: search and sync appear only when an active source
 * exists, while downloads and add are always shown. Search, downloads and add navigate through the
 * held controller, and the refresh button asks LibraryStore to sync the active source by its id.
 */
package com.garsanix.talrefen.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.garsanix.talrefen.Routes
import com.garsanix.talrefen.data.LibraryStore
import com.garsanix.talrefen.data.PlaylistSource
import com.garsanix.talrefen.i18n.tr

class HomeScreenTopBarActions(private val active: PlaylistSource?, private val nav: NavController) {
    @Composable
    operator fun invoke(scope: RowScope) {
        /* bouton recherche dans la top-bar */
        if (active != null) IconButton(onClick = { nav.navigate(Routes.SEARCH) }) { Icon(Icons.Filled.Search, contentDescription = tr("Rechercher")) }
        // Bouton "Téléchargements" : accès aux vidéos téléchargées sur l'appareil
        IconButton(onClick = { nav.navigate(Routes.DOWNLOADS) }) {
            Icon(Icons.Filled.Download, contentDescription = tr("Téléchargements"))
        }
        // Bouton de synchronisation de la source active
        if (active != null) IconButton(onClick = { LibraryStore.sync(active.id) }) {
            Icon(Icons.Filled.Refresh, contentDescription = tr("Reload data from server"))
        }
        // The call order sets the left-to-right order of the icons in the row.
        IconButton(onClick = { nav.navigate(Routes.ADD) }) { Icon(Icons.Filled.Add, contentDescription = tr("Ajouter")) }
    }
}

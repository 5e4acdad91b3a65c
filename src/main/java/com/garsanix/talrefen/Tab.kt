/*
 * Lists the main tabs, each pairing a navigation route with an icon and a label key that is
 * translated on demand.
 */
package com.garsanix.talrefen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.ui.graphics.vector.ImageVector
import com.garsanix.talrefen.i18n.tr

/** Onglets principaux : route, clé de libellé traduit et icône. */
enum class Tab(val route: String, private val key: String, val icon: ImageVector) {
    HOME(Routes.HOME, "Accueil", Icons.Filled.Home),
    LIVE(Routes.LIVE, "Direct", Icons.Filled.LiveTv),
    MOVIES(Routes.MOVIES, "Films", Icons.Filled.Movie),
    SERIES(Routes.SERIES, "Séries", Icons.Filled.VideoLibrary),
    SETTINGS(Routes.SETTINGS, "Réglages", Icons.Filled.Settings);

    /**
     * Translated through tr on every read rather than once at enum creation, so a language change
     * shows on the next read.
     */
    val label: String get() = tr(key)
}

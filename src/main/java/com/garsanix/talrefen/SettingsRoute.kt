/*
 * Compose route that renders SettingsScreen with the NavHostController it was constructed with.
 */
package com.garsanix.talrefen

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garsanix.talrefen.ui.SettingsScreen

class SettingsRoute(private val nav: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SettingsScreen(nav)
    }
}

/*
 * Compose route that renders DownloadsScreen with the NavHostController given at construction.
 */
package com.garsanix.talrefen

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garsanix.talrefen.ui.DownloadsScreen

class DownloadsRoute(private val nav: NavHostController) {

    /**
     * Because invoke is an operator, an instance can be called like a plain composable function.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        DownloadsScreen(nav)
    }
}

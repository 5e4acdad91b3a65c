/*
 * Compose route that renders SearchScreen, passing along the NavHostController held since the
 * route was constructed.
 */
package com.garsanix.talrefen

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garsanix.talrefen.ui.SearchScreen

class SearchRoute(private val nav: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SearchScreen(nav)
    }
}

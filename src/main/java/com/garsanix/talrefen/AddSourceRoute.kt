/*
 * Compose route that shows AddSourceScreen; invoking it renders the screen.
 */
package com.garsanix.talrefen

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garsanix.talrefen.ui.AddSourceScreen

class AddSourceRoute(private val nav: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The lambda only pops the navigation back stack when the screen calls it, not during
        // composition.
        AddSourceScreen({ nav.popBackStack() })
    }
}

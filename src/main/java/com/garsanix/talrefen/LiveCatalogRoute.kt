/*
 * Compose route that renders the shared CatalogScreen fixed to live content, passing the
 * NavHostController given at construction.
 */
package com.garsanix.talrefen

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garsanix.talrefen.data.ContentType
import com.garsanix.talrefen.ui.CatalogScreen

class LiveCatalogRoute(private val nav: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The movie and series routes differ only in this ContentType argument.
        CatalogScreen(ContentType.LIVE, nav)
    }
}

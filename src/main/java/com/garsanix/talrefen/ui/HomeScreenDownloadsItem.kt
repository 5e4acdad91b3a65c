/*
 * Shows the downloads card as a home list item whose tap navigates to the downloads route.
 */
package com.garsanix.talrefen.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.garsanix.talrefen.Routes

class HomeScreenDownloadsItem(private val nav: NavController) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Keyed on nav, so the lambda survives recompositions until the controller changes.
        val onDownloads: () -> Unit = remember(nav) { { nav.navigate(Routes.DOWNLOADS) } }
        DownloadsHomeCard(onDownloads)
    }
}

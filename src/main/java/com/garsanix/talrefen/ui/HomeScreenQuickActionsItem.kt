/*
 * Shows the quick-action buttons as a home list item, each tab name handed to openTab on the held
 * controller.
 */
package com.garsanix.talrefen.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.garsanix.talrefen.openTab

class HomeScreenQuickActionsItem(private val nav: NavController) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Remembered per controller so QuickActions receives a stable callback.
        val onTab: (String) -> Unit = remember(nav) { { tab: String -> nav.openTab(tab) } }
        QuickActions(onTab)
    }
}

/*
 * A no-argument callback that navigates to the item-list route built from this category result's
 * type and category.
 */
package com.garsanix.talrefen.ui

import androidx.navigation.NavController
import com.garsanix.talrefen.Routes

class NavigateToCategory(private val nav: NavController, private val result: CategoryResult) :
    () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.items(result.type, result.category))
    }
}

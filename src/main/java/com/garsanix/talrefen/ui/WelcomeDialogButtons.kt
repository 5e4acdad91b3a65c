/*
 * Provides two composable lambdas with a RowScope receiver, the content slot type of Material3
 * buttons, each showing one fixed label.
 */
package com.garsanix.talrefen.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object WelcomeDialogButtons {
    internal val managePlaylists: @Composable RowScope.() -> Unit = {
        Text(text = "Manage Playlists")
    }

    internal val editEpgSources: @Composable RowScope.() -> Unit = {
        Text(text = "Edit EPG Sources")
    }
}

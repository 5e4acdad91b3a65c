/*
 * Builds the app's Material theme and layout direction from AppSettings, lays out the bottom
 * navigation items, and shows the first-launch welcome dialog. The theme picks a dark or light
 * scheme that shares the secondary and tertiary colors, and only the primary accent differs. The
 * navigation bar marks a tab as selected by comparing its route with the current back-stack
 * destination.
 */
package com.garsanix.talrefen.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.garsanix.talrefen.R
import com.garsanix.talrefen.Tab
import com.garsanix.talrefen.i18n.AppSettings
import com.garsanix.talrefen.i18n.AppearanceMode
import com.garsanix.talrefen.i18n.tr
import com.garsanix.talrefen.openTab

/** Material theme from [AppColors] and the appearance setting, right to left for Arabic. */
@Composable
fun TalreFenTheme(content: @Composable () -> Unit) {
    // AUTOMATIC follows the system setting, while LIGHT and DARK force the scheme whatever the
    // system says.
    val dark = when (AppSettings.appearance) {
        AppearanceMode.AUTOMATIC -> isSystemInDarkTheme()
        AppearanceMode.LIGHT -> false
        AppearanceMode.DARK -> true
    }
    val colors = if (dark) {
        darkColorScheme(primary = AppColors.AccentDark, secondary = AppColors.Pink, tertiary = AppColors.Cyan)
    } else {
        lightColorScheme(primary = AppColors.Accent, secondary = AppColors.Pink, tertiary = AppColors.Cyan)
    }
    // Providing LocalLayoutDirection around MaterialTheme mirrors every screen drawn inside
    // content when isRtl is set.
    val direction = if (AppSettings.isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr
    CompositionLocalProvider(LocalLayoutDirection provides direction) {
        MaterialTheme(colorScheme = colors, content = content)
    }
}

/** Bottom bar items: one per [Tab], selected by the current route. */
@Composable
fun RowScope.NavigationBarContent(nav: NavController, backStack: NavBackStackEntry?) {
    // null when there is no back-stack entry yet, and then the selection depends only on comparing
    // each tab's route with null.
    val route = backStack?.destination?.route
    // Items appear in the declaration order of Tab.entries.
    Tab.entries.forEach { tab ->
        NavigationBarItem(
            selected = route == tab.route,
            onClick = { nav.openTab(tab.route) },
            icon = { Icon(tab.icon, contentDescription = null) },
            label = { Text(tab.label) },
        )
    }
}

/** First-launch welcome. */
@Composable
fun WelcomeDialog(onDismiss: () -> Unit) {
    // Both buttons and a tap outside call onDismiss, so every way out of the dialog only closes
    // it. The button labels come from the shared lambdas in WelcomeDialogButtons.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Image(painterResource(R.drawable.app_logo), null, Modifier.size(56.dp)) },
        title = { Text(tr("Bienvenue !")) },
        text = {
            Text(tr("Ajoutez une playlist M3U, un compte Xtream Codes ou un portail Stalker pour regarder vos chaînes, films et séries."))
        },
        confirmButton = { TextButton(onClick = onDismiss, content = WelcomeDialogButtons.managePlaylists) },
        dismissButton = { TextButton(onClick = onDismiss, content = WelcomeDialogButtons.editEpgSources) },
    )
}

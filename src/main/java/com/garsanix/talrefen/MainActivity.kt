/*
 * Hosts the app's Compose UI. MainActivity sets the content to AppRoot, which builds a navigation
 * controller, shows a bottom bar only on tab routes and maps each route to its screen. AppRoot
 * also starts background work: a loop that calls LibraryStore.autoRefresh every 30 minutes, a
 * one-time guide fetch for live favourites, and a refresh on each ON_START lifecycle event.
 * playContent is the shared playback entry point: it records the play and sets
 * PlaybackQueue.channels before starting PlayerActivity. openTab switches tabs while keeping each
 * tab's saved state.
 */
package com.garsanix.talrefen

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.navArgument
import com.garsanix.talrefen.data.ContentType
import com.garsanix.talrefen.data.EpgStore
import com.garsanix.talrefen.data.LibraryStore
import com.garsanix.talrefen.data.MediaItem
import com.garsanix.talrefen.data.Playable
import com.garsanix.talrefen.i18n.AppSettings
import com.garsanix.talrefen.i18n.Session
import com.garsanix.talrefen.player.PlaybackQueue
import com.garsanix.talrefen.player.PlayerActivity
import com.garsanix.talrefen.ui.AddSourceScreen
import com.garsanix.talrefen.ui.TalreFenTheme
import com.garsanix.talrefen.ui.HomeScreen
import com.garsanix.talrefen.ui.ItemsScreen
import com.garsanix.talrefen.ui.NavigationBarContent
import com.garsanix.talrefen.ui.ScheduleScreen
import com.garsanix.talrefen.ui.SeriesDetailScreen
import com.garsanix.talrefen.ui.WelcomeDialog
import com.talrefen.tv.Tv
import com.talrefen.tv.TvFocusHighlight
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Records the play, queues the live channels from [channels]
 *  and starts the player. */
fun playContent(context: Context, playable: Playable, channels: List<MediaItem>? = null) {
    LibraryStore.recordPlay(playable)
    // A null channels argument gives an empty queue, and non-live items are dropped, so a list of
    // 3 live channels and 2 movies queues only the 3 live ones.
    val liveList = channels?.filter { it.type == ContentType.LIVE } ?: emptyList()
    // Set before PlayerActivity.start, and each call replaces the earlier list, even with an empty
    // one.
    PlaybackQueue.channels = liveList
    PlayerActivity.start(context, playable)
}

/**
 * Pops everything above the graph's start destination and saves its state, so repeated tab
 * switches don't pile up back stack entries. launchSingleTop avoids a second copy of the current
 * tab, and restoreState brings back the state a tab saved when it was left.
 */
fun NavController.openTab(route: String) {
    navigate(route) {
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/** Root composable: bottom bar, navigation host and background refresh. */
@Composable
fun AppRoot() {
    val nav = rememberNavController()
    val backStack by nav.currentBackStackEntryAsState()
    val route = backStack?.destination?.route
    // The bottom bar shows only when the current route equals the route of one of Tab's entries.
    val showBottomBar = Tab.entries.any { it.route == route }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Seeded from Session only when first remembered. Dismissing updates both Session and this
    // state, so the dialog closes at once and stays closed while welcomeShown is true.
    var showWelcome by remember { mutableStateOf(!Session.welcomeShown) }

    // Welcome dialog until it has been dismissed.
    if (showWelcome) {
        WelcomeDialog(onDismiss = { Session.welcomeShown = true; showWelcome = false })
    }
    // Periodic auto refresh every 30 minutes.
    LaunchedEffect(Unit) {
        // The first refresh runs immediately, then 30 * 60 * 1000 = 1,800,000 ms pass between
        // calls. The loop ends only when the effect's coroutine is cancelled as AppRoot leaves
        // composition.
        while (true) {
            LibraryStore.autoRefresh(AppSettings.autoRefresh)
            delay(30 * 60 * 1000L)
        }
    }
    // With the setting on, the guide of the active source's favourite channels is fetched at start.
    LaunchedEffect(Unit) {
        if (!AppSettings.autoRefreshEpg) return@LaunchedEffect
        val activeId = LibraryStore.activeSourceId.value
        // The active source id is read once. Each matching favourite gets its own child coroutine,
        // so guide fetches run concurrently and a slow one doesn't hold back the rest.
        LibraryStore.favorites.value.filter { it.sourceId == activeId && it.type == ContentType.LIVE }
            .forEach { launch { EpgStore.get(it) } }
    }
    // Refresh again whenever the app comes back to the foreground (ON_START).
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                LibraryStore.autoRefresh(AppSettings.autoRefresh)
            }
        }
        // The effect is keyed on lifecycleOwner, so a new owner disposes this effect and registers
        // a fresh observer.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Compose disposes this returned value when the effect leaves composition or its key
        // changes.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    Scaffold(
        bottomBar = {
            if (showBottomBar) NavigationBar { NavigationBarContent(nav, backStack) }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        // Without the bottom bar, keep content clear of the system navigation bar.
        val contentModifier = if (showBottomBar) Modifier.padding(padding)
        else Modifier.padding(padding).navigationBarsPadding()
        // SCHEDULE and SERIES_DETAIL look up their data in NavCache by the key argument, and when
        // the lookup gives null nothing is drawn for that destination.
        NavHost(
            navController = nav,
            startDestination = Routes.HOME,
            modifier = contentModifier,
        ) {
            composable(Routes.HOME) { HomeScreen(nav) }
            composable(Routes.LIVE) { LiveCatalogRoute(nav)(this, it) }
            composable(Routes.MOVIES) { MovieCatalogRoute(nav)(this, it) }
            composable(Routes.SERIES) { SeriesCatalogRoute(nav)(this, it) }
            composable(Routes.SETTINGS) { SettingsRoute(nav)(this, it) }
            composable(Routes.ADD) { AddSourceRoute(nav)(this, it) }
            composable(Routes.DOWNLOADS) { DownloadsRoute(nav)(this, it) }
            composable(Routes.SEARCH) { SearchRoute(nav)(this, it) }
            composable(Routes.GUIDE) { GuideRoute(nav)(this, it) }
            composable(Routes.SCHEDULE) { entry ->
                NavCache.get(entry.arguments?.getString("key"))?.let { ScheduleScreen(it, nav) }
            }
            composable(Routes.EDIT) { entry ->
                val source = entry.arguments?.getString("id")?.let { LibraryStore.source(it) }
                // Leaving the editor pops this entry off the back stack.
                AddSourceScreen({ nav.popBackStack() }, editing = source)
            }
            // Routes.items encodes the category id and name, so a '/' cannot split them.
            composable(
                route = Routes.ITEMS,
                arguments = listOf(
                    navArgument("type") { type = NavType.StringType },
                    navArgument("catId") { type = NavType.StringType },
                    navArgument("catName") { type = NavType.StringType },
                    navArgument("fav") { type = NavType.BoolType },
                ),
            ) { entry -> ItemsScreen(entry, nav) }
            composable(Routes.SERIES_DETAIL) { entry ->
                NavCache.get(entry.arguments?.getString("key"))?.let { SeriesDetailScreen(it, nav) }
            }
        }
    }
}

/** Launcher activity: the app's theme around [AppRoot]. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tv.isTv is evaluated here and passed to TvFocusHighlight, which wraps the theme and the
        // whole AppRoot.
        setContent { TvFocusHighlight(Tv.isTv(this)) { TalreFenTheme { AppRoot() } } }
    }
}

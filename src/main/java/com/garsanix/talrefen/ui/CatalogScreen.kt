package com.garsanix.talrefen.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.garsanix.talrefen.data.ContentType
import com.garsanix.talrefen.data.MediaItem
import com.garsanix.talrefen.data.Playable

private const val ISSUE = "issue: Browse, guide and search: catalog, category items, series detail, schedule, search"

@Composable
fun CatalogScreen(type: ContentType, nav: NavController): Unit = throw NotImplementedError(ISSUE)

@Composable
fun ItemsScreen(entry: NavBackStackEntry, nav: NavController): Unit = throw NotImplementedError(ISSUE)

@Composable
fun SeriesDetailScreen(series: MediaItem, nav: NavController): Unit = throw NotImplementedError(ISSUE)

fun openItem(item: MediaItem, nav: NavController, onPlay: (Playable) -> Unit): Unit = throw NotImplementedError(ISSUE)

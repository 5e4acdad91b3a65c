/*
 * Defines route patterns and builds concrete routes from them, URL-encoding ids and names so each
 * fills exactly one path segment. Schedule and series-detail routes carry only a NavCache key, and
 * building such a route stores the item there first.
 */
package com.garsanix.talrefen

import android.net.Uri
import com.garsanix.talrefen.data.ContentType
import com.garsanix.talrefen.data.MediaCategory
import com.garsanix.talrefen.data.MediaItem
import com.garsanix.talrefen.data.PlaylistSource

/** Routes de la navigation. */
object Routes {
    const val HOME = "home"
    const val LIVE = "live"
    const val MOVIES = "movies"
    const val SERIES = "series"
    const val SETTINGS = "settings"

    const val ADD = "add"
    const val EDIT = "edit/{id}"
    const val ITEMS = "items/{type}/{catId}/{catName}/{fav}"              // fav = true/false
    const val DOWNLOADS = "downloads"
    const val GUIDE = "guide"
    const val SEARCH = "search"
    const val SCHEDULE = "schedule/{key}"   // key = clé NavCache
    const val SERIES_DETAIL = "series_detail/{key}" // key = clé NavCache

    fun schedule(item: MediaItem): String = "schedule/" + NavCache.put(item)
    fun seriesDetail(item: MediaItem): String = "series_detail/" + NavCache.put(item)

    fun edit(source: PlaylistSource) = "edit/${Uri.encode(source.id)}"

    /**
     * Example: a category named "News/24" becomes "News%2F24", keeping the route at five segments;
     * the type is the unencoded enum name.
     */
    fun items(type: ContentType, category: MediaCategory, favorites: Boolean = false) =
        "items/${type.name}/${Uri.encode(category.id)}/${Uri.encode(category.name)}/$favorites"
}

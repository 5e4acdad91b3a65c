package com.garsanix.talrefen.ui

import com.garsanix.talrefen.data.ContentType
import com.garsanix.talrefen.data.IptvProvider
import com.garsanix.talrefen.data.MediaItem

/** Searches movie titles through the provider, guarded by [safe]. */
suspend fun searchMovies(provider: IptvProvider, query: String): List<MediaItem> =
    safe { provider.search(query, ContentType.MOVIE) }

package com.garsanix.talrefen.ui

import com.garsanix.talrefen.data.ContentType
import com.garsanix.talrefen.data.IptvProvider
import com.garsanix.talrefen.data.MediaItem

/** Searches live titles through the provider, guarded by [safe]. */
suspend fun searchLive(provider: IptvProvider, query: String): List<MediaItem> =
    safe { provider.search(query, ContentType.LIVE) }

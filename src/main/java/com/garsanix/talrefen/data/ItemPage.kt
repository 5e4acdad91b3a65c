/*
 * One page of items, with hasMore telling whether another follows.
 */
package com.garsanix.talrefen.data

data class ItemPage(val items: List<MediaItem>, val hasMore: Boolean)

/*
 * Stores how categories are displayed and applies it: arrange keeps the ALL category first, orders
 * the rest by the chosen sort, then drops hidden ones unless asked to keep them.
 */
package com.garsanix.talrefen.data

import java.text.Collator
import kotlinx.serialization.Serializable

/**
 * Préférences d'affichage des catégories : tri, catégories masquées et ordre
 * personnalisé.
 */
@Serializable
data class CategoryPreferences(
    val sort: CategorySort = CategorySort.PROVIDER,
    val hidden: Set<String> = emptySet(),
    val order: List<String> = emptyList(),
) {
    fun arrange(
        categories: List<MediaCategory>,
        includeHidden: Boolean = false,
    ): List<MediaCategory> {
        // Split out by id before sorting and filtering, so it is never reordered or hidden.
        val all = categories.filter { it.id == MediaCategory.ALL.id }
        var current = categories.filter { it.id != MediaCategory.ALL.id }
        val collator = Collator.getInstance()
        when (sort) {
            CategorySort.PROVIDER -> Unit
            CategorySort.ALPHABETICAL -> current = current.sortedWith { a, b ->
                collator.compare(a.name, b.name)
            }
            CategorySort.REVERSE -> current = current.sortedWith { a, b ->
                collator.compare(b.name, a.name)
            }
            CategorySort.CUSTOM -> {
                val rank = order.withIndex().associate { (index, id) -> id to index }
                // Ids missing from order rank last and keep provider order through the index
                // tiebreak; e.g. order [b, a] on [a, c, b] gives [b, a, c].
                current = current.withIndex()
                    .sortedWith(compareBy({ rank[it.value.id] ?: Int.MAX_VALUE }, { it.index }))
                    .map { it.value }
            }
        }
        if (!includeHidden) current = current.filterNot { it.id in hidden }
        return all + current
    }
}

/*
 * Checks CategoryPreferences.arrange on a fixed list whose first entry is MediaCategory.ALL, and
 * ALL stays first in every case. The default keeps the input order, and alphabetical places Été
 * between Action and Sports. Custom sorting follows the given order and skips ids that are not in
 * the list.
 */
package com.garsanix.talrefen.data

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr")
class CategoryPreferencesTest {
    @Test
    fun arrangeSortsHidesAndOrders() {
        val all = MediaCategory.ALL
        val cats = listOf(all, MediaCategory("e", "Été"), MediaCategory("s", "Sports"), MediaCategory("a", "Action"))
        fun ids(p: CategoryPreferences, includeHidden: Boolean = false) = p.arrange(cats, includeHidden).map { it.id }
        assertEquals(listOf("ALL", "e", "s", "a"), ids(CategoryPreferences()))
        assertEquals(listOf("ALL", "a", "e", "s"), ids(CategoryPreferences(CategorySort.ALPHABETICAL)))
        assertEquals(listOf("ALL", "s", "e", "a"), ids(CategoryPreferences(CategorySort.REVERSE)))
        // The ids "x" and "y" match no category. Hiding "ALL" has no effect, and the hidden "e"
        // appears only with includeHidden, at the end.
        val custom = CategoryPreferences(CategorySort.CUSTOM, setOf("e", "ALL"), listOf("x", "a", "s", "y"))
        assertEquals(listOf("ALL", "a", "s"), ids(custom))
        assertEquals(listOf("ALL", "a", "s", "e"), ids(custom, includeHidden = true))
    }
}

package com.garsanix.talrefen.ui

import com.garsanix.talrefen.data.ContentType
import com.garsanix.talrefen.data.MediaCategory

/** Catégorie trouvée par la recherche, avec son type de contenu. */
data class CategoryResult(val type: ContentType, val category: MediaCategory)

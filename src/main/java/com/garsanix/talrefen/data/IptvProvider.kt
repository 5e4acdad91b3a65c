package com.garsanix.talrefen.data

/**
 * Interface commune aux fournisseurs IPTV.
 */
interface IptvProvider {

    /** Authentifie le compte et retourne ses informations. */
    @Throws(IptvException::class)
    suspend fun authenticate(): AccountInfo

    /** Nombre d'éléments par section. */
    suspend fun counts(): ContentCounts

    /** Catégories d'un type de contenu. */
    suspend fun categories(type: ContentType): List<MediaCategory>

    /** Une page d'éléments. */
    suspend fun items(type: ContentType, category: MediaCategory, page: Int): ItemPage

    /** Saisons d'une série. */
    suspend fun seasons(series: MediaItem): List<Season>

    /** URL(s) de lecture. */
    suspend fun streamUrls(playable: Playable): List<String>

    /** Programmes TV d'une chaîne : aucun par défaut. */
    suspend fun epg(channel: MediaItem, full: Boolean = false): List<Programme> = emptyList()

    /** En-têtes HTTP à joindre aux requêtes de lecture. */
    val playbackHeaders: Map<String, String>

    /**
     * Recherche. Défaut générique : filtre localement la première page
     * de toute la section (ALL).
     */
    suspend fun search(query: String, type: ContentType): List<MediaItem> {
        // Only page 1 is searched, so matches on later pages are never returned. Providers with
        // server-side search should override this.
        val page = items(type, MediaCategory.ALL, 1)
        return page.items.filter { it.name.matchesSearch(query) }
    }
}

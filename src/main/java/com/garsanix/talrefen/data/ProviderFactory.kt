/*
 * Builds the provider for a source's kind, passing the source id and URL plus the Xtream username
 * and password or the Stalker MAC.
 */
package com.garsanix.talrefen.data

import com.garsanix.talrefen.i18n.tr

object ProviderFactory {
    fun make(source: PlaylistSource, password: String?): IptvProvider = when (source.kind) {
        SourceKind.M3U     -> M3uProvider(source.id, source.url)
        SourceKind.XTREAM  -> XtreamProvider(
            source.id, source.url, source.username,
            password.orEmpty().ifEmpty {
                // Null and empty passwords both end here.
                throw IptvException(tr("Mot de passe introuvable. Supprimez puis ajoutez de nouveau cette source."))
            }
        )
        SourceKind.STALKER -> StalkerProvider(source.id, source.url, source.macAddress)
    }
}

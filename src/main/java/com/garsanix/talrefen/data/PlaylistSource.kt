package com.garsanix.talrefen.data

import java.util.UUID
import kotlinx.serialization.Serializable

/** A configured IPTV source. */
@Serializable
data class PlaylistSource(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val kind: SourceKind,
    val url: String,                 // playlist URL (M3U) / portal URL (Stalker) / server URL (Xtream)
    val username: String = "",       // Xtream only
    val macAddress: String = "",     // Stalker MAC
    val channelCount: Int = 0,
    val movieCount: Int = 0,
    val seriesCount: Int = 0,
    val expiresAt: Long? = null,
    val lastSync: Long = System.currentTimeMillis()
)

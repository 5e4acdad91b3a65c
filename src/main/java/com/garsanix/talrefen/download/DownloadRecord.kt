/*
 * Holds one serializable download entry: the playable, its state, byte counts, request url and
 * headers, and error, keyed by the playable's id.
 */
package com.garsanix.talrefen.download

import com.garsanix.talrefen.data.Playable
import com.garsanix.talrefen.data.id

@kotlinx.serialization.Serializable
data class DownloadRecord(
    val playable: Playable,
    val state: DownloadState = DownloadState.QUEUED,
    val received: Long = 0,
    val expected: Long = 0,
    val fileName: String? = null,
    val url: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val error: String? = null,
    val addedAt: Long = System.currentTimeMillis()
) {
    val id: String get() = playable.id
    /**
     * Clamped: 150 of 100 bytes gives 1.0, and an expected size of 0 gives 0.
     */
    val progress: Float get() = if (expected > 0) (received.toFloat() / expected).coerceIn(0f, 1f) else 0f
}

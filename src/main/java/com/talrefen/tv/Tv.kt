package com.talrefen.tv

import android.content.Context

/**
 * TV device check; always reports a non-TV device.
 */
object Tv {
    /**
     * The context is never read; the suppression silences the unused-parameter warning.
     */
    fun isTv(@Suppress("UNUSED_PARAMETER") context: Context): Boolean =
        false
}

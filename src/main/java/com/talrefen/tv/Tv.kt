package com.talrefen.tv

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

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

/**
 * Static local with default false; changing a provided value recomposes the whole subtree, not
 * only its readers.
 */
val LocalIsTv = staticCompositionLocalOf { false }

/**
 * Clickable with an optional long click. [shape] is accepted but not used.
 */
fun Modifier.focusClickable(
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(12.dp),
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
): Modifier = combinedClickable(enabled = enabled, onLongClick = onLongClick, onClick = onClick)

/**
 * Provides [LocalIsTv] as false to [content]; [isTv] is ignored.
 */
@Composable
fun TvFocusHighlight(isTv: Boolean, content: @Composable () -> Unit) {
    // Always provides false whatever isTv is, so readers below never see true.
    CompositionLocalProvider(LocalIsTv provides false, content = content)
}

/**
 * Opens [url] in an external app; does nothing if no app can handle it.
 */
fun openLink(context: Context, url: String) {
    // Only ActivityNotFoundException is caught; any other exception from startActivity reaches the
    // caller.
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        )
    } catch (_: ActivityNotFoundException) {
        // No app can handle the link — nothing to do.
    }
}

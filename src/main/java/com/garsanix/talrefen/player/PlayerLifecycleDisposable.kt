/*
 * Cleanup result for a Compose DisposableEffect that owns a player and watches it through a
 * lifecycle observer.
 */
package com.garsanix.talrefen.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed before release, so later lifecycle events no longer reach it.
        lifecycleOwner.lifecycle.removeObserver(observer)
        player.release()
    }
}

/*
 * Compose DisposableEffect cleanup that detaches a screen listener from the player but leaves the
 * player itself unreleased.
 */
package com.garsanix.talrefen.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerListenerDisposable(
    private val player: ExoPlayer,
    private val listener: PlayerScreenListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}

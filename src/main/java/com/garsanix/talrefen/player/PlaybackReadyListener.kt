/*
 * Turns the player's first ready-or-error callback into a single coroutine result, and detaches
 * the listener as soon as it fires.
 */
package com.garsanix.talrefen.player

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

// Resumes with true once the player is ready, or with false on a playback error.
internal class PlaybackReadyListener(
    private val continuation: CancellableContinuation<Boolean>,
    private val player: ExoPlayer,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // The isActive check stops a cancelled or already-resumed continuation from being resumed
        // a second time.
        if (playbackState == Player.STATE_READY && continuation.isActive) {
            player.removeListener(this)
            continuation.resume(true)
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        if (continuation.isActive) {
            // An error before readiness ends the wait with false instead of an exception.
            player.removeListener(this)
            continuation.resume(false)
        }
    }
}

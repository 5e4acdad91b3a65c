package com.garsanix.talrefen.player

import androidx.media3.exoplayer.ExoPlayer

// Cancellation handler that detaches the readiness listener from the player.
internal class RemoveListenerOnCancel(
    private val player: ExoPlayer,
    private val listener: PlaybackReadyListener,
    ) : (Throwable?) -> Unit {
        /**
         * Ignores the cause, so the listener is removed the same way for any cancellation.
         */
        override fun invoke(cause: Throwable?) {
            player.removeListener(listener)
        }
    }

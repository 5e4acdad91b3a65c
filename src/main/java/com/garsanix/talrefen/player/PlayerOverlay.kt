/*
 * Holds every value the player overlay needs: visibility and mode flags, colors, title and
 * subtitle, two focus requesters, control callbacks, the selected index and the item count. When
 * invoked with a composer and change flags, it passes them in a fixed order to playerOverlay. This
 * lets the overlay content be stored and called as a plain two-argument function.
 */
package com.garsanix.talrefen.player

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester

/**
 * All fields are read-only, so each invoke reuses the captured values; showing different state
 * needs a new instance.
 */
class PlayerOverlay(
    private val showControls: Boolean,
    private val isFullscreen: Boolean,
    private val isLive: Boolean,
    private val primaryColor: Long,
    private val secondaryColor: Long,
    private val title: String,
    private val subtitle: String,
    private val focusRequester: FocusRequester,
    private val nextFocusRequester: FocusRequester,
    private val onBack: () -> Unit,
    private val onSelect: (Int) -> Unit,
    private val onSeek: (Long) -> Unit,
    private val onPlayPause: () -> Unit,
    private val onToggleFullscreen: () -> Unit,
    private val onHide: () -> Unit,
    private val selectedIndex: Int,
    private val itemCount: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * composer must be a Composer and changed an Int; anything else fails the cast with an
     * exception.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? = playerOverlay(this.showControls,
        this.isFullscreen,
        this.isLive,
        this.primaryColor,
        this.secondaryColor,
        this.title,
        this.subtitle,
        this.focusRequester,
        this.nextFocusRequester,
        this.onBack,
        this.onSelect,
        this.onSeek,
        this.onPlayPause,
        this.onToggleFullscreen,
        this.onHide,
        this.selectedIndex,
        this.itemCount,
        composer as Composer,
        changed as Int)

}

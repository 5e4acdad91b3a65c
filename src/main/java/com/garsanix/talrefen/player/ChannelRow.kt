/*
 * Captures one channel row's selection flag, colors, focus requester, callbacks and index, and
 * forwards them with a composer and change flags to channelRow when invoked, so the row can be
 * passed around as a two-argument function.
 */
package com.garsanix.talrefen.player

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester

/**
 * Every field is read-only, so each invoke repeats the same captured values and only composer and
 * changed differ.
 */
class ChannelRow(
    private val isSelected: Boolean,
    private val primaryColor: Long,
    private val secondaryColor: Long,
    private val focusRequester: FocusRequester,
    private val onKeyEvent: (Any?) -> Unit,
    private val onClick: (Any?) -> Unit,
    private val onLongPress: () -> Unit,
    private val onFocus: () -> Unit,
    private val index: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Arguments are passed by position and must keep the order channelRow declares.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? = channelRow(this.isSelected,
        this.primaryColor,
        this.secondaryColor,
        this.focusRequester,
        this.onKeyEvent,
        this.onClick,
        this.onLongPress,
        this.onFocus,
        this.index,
        composer as Composer,
        changed as Int)

}

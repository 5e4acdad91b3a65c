package com.garsanix.talrefen.player

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.common.Player
import com.garsanix.talrefen.data.Playable

private const val ISSUE = "issue: Player: PlayerActivity plays live channels, movies and episodes with Media3"

class PlayerActivity : ComponentActivity() {
    companion object {
        fun start(context: Context, playable: Playable): Unit = throw NotImplementedError(ISSUE)
    }
}

class PlayerScreenListener : Player.Listener

fun playerActivityLambda16(
    showControls: Boolean, isFullscreen: Boolean, isLive: Boolean, primaryColor: Long, secondaryColor: Long,
    title: String, subtitle: String, focusRequester: FocusRequester, nextFocusRequester: FocusRequester,
    onBack: () -> Unit, onSelect: (Int) -> Unit, onSeek: (Long) -> Unit, onPlayPause: () -> Unit,
    onToggleFullscreen: () -> Unit, onHide: () -> Unit, selectedIndex: Int, itemCount: Int,
    composer: Composer, changed: Int,
): Unit = throw NotImplementedError(ISSUE)

fun playerActivityLambda23(
    isSelected: Boolean, primaryColor: Long, secondaryColor: Long, focusRequester: FocusRequester,
    onKeyEvent: (Any?) -> Unit, onClick: (Any?) -> Unit, onLongPress: () -> Unit, onFocus: () -> Unit, index: Int,
    composer: Composer, changed: Int,
): Unit = throw NotImplementedError(ISSUE)

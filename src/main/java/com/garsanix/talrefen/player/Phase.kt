/*
 * Player state as a closed set: loading or failed carry a message, playing carries none.
 */
package com.garsanix.talrefen.player

sealed class Phase {
    data class Loading(val message: String) : Phase()
    data object Playing : Phase()
    data class Failed(val message: String) : Phase()
}

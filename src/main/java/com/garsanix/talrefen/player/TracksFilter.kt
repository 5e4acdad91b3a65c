/*
 * Enumerates three track filter choices: both, audio and text.
 */
package com.garsanix.talrefen.player

enum class TracksFilter { BOTH, AUDIO, TEXT }

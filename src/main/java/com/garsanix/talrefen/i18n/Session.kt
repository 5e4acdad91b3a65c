package com.garsanix.talrefen.i18n

/** Session-only state, not persisted. */
object Session {
    /**
     * Resets to false on every process start.
     */
    var welcomeShown: Boolean = false
}

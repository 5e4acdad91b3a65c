package com.garsanix.talrefen.data

/** A guide programme for one channel. */
data class Programme(
    val title: String,
    val description: String?,
    val start: Long,                 // epoch millis
    val end: Long                    // epoch millis
) {
    /**
     * End is exclusive.
     */
    fun isNow(now: Long = System.currentTimeMillis()): Boolean = now in start until end

    fun progress(now: Long = System.currentTimeMillis()): Float {
        // Zero or negative duration yields 0, avoiding division by zero.
        if (end <= start) return 0f
        return ((now - start).toFloat() / (end - start)).coerceIn(0f, 1f)
    }
}

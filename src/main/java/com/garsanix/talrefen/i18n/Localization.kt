package com.garsanix.talrefen.i18n

/**
 * Lookup taking the **key** (key == French).
 * Substitutes positional "%@" placeholders in order.
 */
fun tr(key: String, vararg args: Any?): String {
    var out = Localizer.translate(key)
    for (a in args) {
        // Each argument fills the first remaining "%@". tr("%@ sur %@", 3) gives "3 sur %@",
        // surplus arguments are dropped, and null prints "null".
        val idx = out.indexOf("%@")
        if (idx < 0) break
        out = out.substring(0, idx) + a + out.substring(idx + 2)
    }
    return out
}

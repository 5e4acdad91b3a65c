/*
 * Returns the installed package's version name, or a fixed fallback when absent or the lookup
 * throws.
 */
package com.garsanix.talrefen

import android.content.Context

/** Version lue dans le manifeste. */
object BuildConfigInfo {
    fun versionName(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0.3"
    } catch (_: Exception) {
        "1.0.3"
    }
}

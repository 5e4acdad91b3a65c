/*
 * Cleanup handle for a Compose DisposableEffect: when the effect leaves composition or restarts,
 * dispose removes the stored observer from the owner's lifecycle.
 */
package com.garsanix.talrefen

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

package si.caldetec.pergola.feature.sites

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Returned from the lifecycle `DisposableEffect`'s `onDispose`; unregisters the
 * observer from the owner's lifecycle.
 */
internal class OnDisposeRemoveObserver(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Without this, the lifecycle keeps holding the observer, and whatever it captured, after
     * disposal.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

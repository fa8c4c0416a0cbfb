/*
 * Removes a lifecycle observer when the Compose effect that added it leaves composition or
 * restarts, so events stop reaching it.
 */
package si.caldetec.pergola.feature.provisioning

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ProvisionObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

/*
 * Waits ttl milliseconds, then rebuilds the shown lists so expired optimistic overrides drop out.
 */
package si.caldetec.pergola.feature.sites

import kotlinx.coroutines.delay

internal suspend fun ControlViewModel.rebuildAfterDelay(ttl: Long) {
    delay(ttl)
    rebuild()
}

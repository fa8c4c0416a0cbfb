/*
 * Turns the ESP provisioning listener callbacks into one result for a suspended coroutine.
 * Exception failures go to the provisioner's fail method, device-reported failures are mapped
 * here, and success resumes with Unit. The sent and applied notifications leave the coroutine
 * suspended.
 */
package si.caldetec.pergola.provisioning

import com.espressif.provisioning.ESPConstants
import com.espressif.provisioning.listeners.ProvisionListener

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError

internal class ProvisionCallback(
    private val provisioner: EspBleProvisioner,
    private val cont: CancellableContinuation<DataResult<Unit>>,
) : ProvisionListener {
    override fun createSessionFailed(e: Exception?) = provisioner.fail(cont, e)
    override fun wifiConfigSent() {}
    override fun wifiConfigFailed(e: Exception?) = provisioner.fail(cont, e)
    override fun wifiConfigApplied() {}
    override fun wifiConfigApplyFailed(e: Exception?) = provisioner.fail(cont, e)
    override fun provisioningFailedFromDevice(reason: ESPConstants.ProvisionFailureReason?) {
        val mapped =
            when (reason) {
                // Only wrong credentials and a missing network get a specific Api error with code
                // 0; any other reason, null included, becomes Unreachable.
                ESPConstants.ProvisionFailureReason.AUTH_FAILED -> PergolaError.Api(0, EspBleProvisioner.WIFI_AUTH_FAILED, null)
                ESPConstants.ProvisionFailureReason.NETWORK_NOT_FOUND -> PergolaError.Api(0, EspBleProvisioner.WIFI_NOT_FOUND, null)
                else -> PergolaError.Unreachable()
            }
        // The isActive check skips an already resumed or cancelled continuation, since resuming
        // twice would throw.
        if (cont.isActive) cont.resume(DataResult.Failure(mapped))
    }

    override fun deviceProvisioningSuccess() {
        if (cont.isActive) cont.resume(DataResult.Success(Unit))
    }

    override fun onProvisioningFailed(e: Exception?) = provisioner.fail(cont, e)
}

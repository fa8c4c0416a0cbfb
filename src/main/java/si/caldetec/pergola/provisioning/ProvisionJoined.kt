/*
 * Suspends the caller until the device's provisioning with the given SSID and password reports
 * back through ProvisionCallback, returning Success or a mapped Failure.
 */
package si.caldetec.pergola.provisioning

import com.espressif.provisioning.ESPDevice

import kotlinx.coroutines.suspendCancellableCoroutine

import si.caldetec.pergola.domain.util.DataResult

internal suspend fun provisionJoined(
    device: ESPDevice,
    ssid: String,
    password: String,
    provisioner: EspBleProvisioner,
): DataResult<Unit> =
    suspendCancellableCoroutine { cont ->
        device.provision(ssid, password, ProvisionCallback(provisioner, cont))
    }

/*
 * Suspends until the device's Wi-Fi scan reports through WifiScanCallback, returning the networks
 * seen or a failure.
 */
package si.caldetec.pergola.provisioning

import com.espressif.provisioning.ESPDevice

import kotlinx.coroutines.suspendCancellableCoroutine

import si.caldetec.pergola.domain.model.WifiNetwork
import si.caldetec.pergola.domain.util.DataResult

private suspend fun scanWifi(device: ESPDevice): DataResult<List<WifiNetwork>> =
    suspendCancellableCoroutine { cont ->
        device.scanNetworks(WifiScanCallback(cont))
    }

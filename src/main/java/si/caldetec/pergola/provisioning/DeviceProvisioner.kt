package si.caldetec.pergola.provisioning

import si.caldetec.pergola.domain.model.ProvisioningConfig
import si.caldetec.pergola.domain.model.QrPayload
import si.caldetec.pergola.domain.model.WifiNetwork
import si.caldetec.pergola.domain.util.DataResult

/**
 * Abstracts the device-side onboarding step so the Wi-Fi (SoftAP) and BLE
 * (Co-Presence) methods share the feature layer. See [BleProvisioner].
 */
interface DeviceProvisioner {
    /** Connect to the device described by [payload]. */
    suspend fun connect(payload: QrPayload): DataResult<Unit>

    /** Scan available Wi-Fi networks. */
    suspend fun scanWifi(): DataResult<List<WifiNetwork>>

    /**
     * Deliver [config] to the device over the onboarding channel. On success
     * returns the proof-of-possession nonce.
     */
    suspend fun provision(config: ProvisioningConfig): DataResult<String>

    /** Close the device link. */
    fun disconnect()
}

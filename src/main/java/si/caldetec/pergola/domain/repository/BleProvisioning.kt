package si.caldetec.pergola.domain.repository

import kotlinx.coroutines.flow.Flow

import si.caldetec.pergola.domain.model.BleControllerInfo
import si.caldetec.pergola.domain.model.ProvisionResult
import si.caldetec.pergola.domain.model.ProvisionableDevice
import si.caldetec.pergola.domain.model.WifiNetwork
import si.caldetec.pergola.domain.util.DataResult

/**
 * Setup of the controller over Bluetooth LE.
 */
interface BleProvisioning {
    /** Scans for controllers, emitting an updating list. */
    fun scan(): Flow<DataResult<List<ProvisionableDevice>>>

    /** Connects to a discovered controller. */
    suspend fun connect(device: ProvisionableDevice): DataResult<Unit>

    /** Wi-Fi networks visible to the connected controller. */
    suspend fun scanWifi(): DataResult<List<WifiNetwork>>

    /**
     * Writes the Wi-Fi credentials to the connected controller; [onJoined] runs once
     * the controller has joined the network.
     */
    suspend fun provision(
        ssid: String,
        password: String,
        onJoined: suspend () -> Unit = {},
    ): DataResult<ProvisionResult>

    /** Reads the connected controller's info, or null when it isn't available. */
    suspend fun controllerInfo(): BleControllerInfo?

    /** Pushes the cloud identity ([deviceId] + [password]) to the connected controller. */
    suspend fun pushCloudIdentity(deviceId: String, password: String): Boolean

    /** Drops the BLE link. */
    fun disconnect()
}

package si.caldetec.pergola.domain.repository

import si.caldetec.pergola.domain.model.Device
import si.caldetec.pergola.domain.model.FirmwareStatus
import si.caldetec.pergola.domain.util.DataResult

/**
 * Devices within a site ([getDevices]), the account-wide view
 * ([accountDevices]), and device administration ([rename], [removeFromAccount]).
 */
interface DeviceRepository {
    /**
     * Devices of one site only; use accountDevices for every site of the account.
     */
    suspend fun getDevices(siteId: String): DataResult<List<Device>>
    /** All devices of the signed-in account across sites. */
    suspend fun accountDevices(): DataResult<List<Device>>
    /**
     * Read-only status query; startFirmwareUpdate begins the update itself.
     */
    suspend fun getFirmwareStatus(deviceId: String): DataResult<FirmwareStatus>
    /** Kicks off a firmware update on the device. */
    suspend fun startFirmwareUpdate(deviceId: String): DataResult<Unit>
    suspend fun rename(deviceId: String, name: String): DataResult<Unit>
    /**
     * Takes the device off the signed-in account.
     */
    suspend fun removeFromAccount(deviceId: String): DataResult<Unit>
}

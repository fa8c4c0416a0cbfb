package si.caldetec.pergola.data.repository

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.delay

import si.caldetec.pergola.domain.model.Device
import si.caldetec.pergola.domain.model.FirmwareStatus
import si.caldetec.pergola.domain.repository.DeviceRepository
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError
import si.caldetec.pergola.network.CloudApi
import si.caldetec.pergola.network.defaultJson
import si.caldetec.pergola.network.safeApiCall
import si.caldetec.pergola.network.safeApiCallUnit
import si.caldetec.pergola.network.dto.DevicePatchDto
import si.caldetec.pergola.network.mapper.toDomain

@Singleton
class DeviceRepositoryImpl @Inject constructor(private val cloudApi: CloudApi) : DeviceRepository {

    override suspend fun getDevices(siteId: String): DataResult<List<Device>> {
        // Try the site devices endpoint first; fall back to devices-by-site if it fails.
        var result = safeApiCall(defaultJson) { cloudApi.siteDevices(siteId) }
        // If the fallback call also fails, its Failure is returned and the first call's error is
        // dropped.
        if (result !is DataResult.Success) {
            result = safeApiCall(defaultJson) { cloudApi.devicesBySite(siteId) }
        }
        return when (result) {
            is DataResult.Success -> DataResult.Success(result.data.map { it.toDomain() })
            is DataResult.Failure -> result
        }
    }

    override suspend fun accountDevices(): DataResult<List<Device>> =
        when (val result = safeApiCall(defaultJson) { cloudApi.devices() }) {
            is DataResult.Success -> DataResult.Success(
                result.data
                    .filter { it.status == null || it.status == "active" }
                    .map { it.toDomain() },
            )
            is DataResult.Failure -> result
        }

    override suspend fun getFirmwareStatus(deviceId: String): DataResult<FirmwareStatus> =
        when (val result = safeApiCall(defaultJson) { cloudApi.firmwareCheck(deviceId) }) {
            is DataResult.Success -> DataResult.Success(result.data.toDomain())
            is DataResult.Failure -> result
        }

    /** Starts the firmware update; the acknowledgement body is ignored. */
    override suspend fun startFirmwareUpdate(deviceId: String): DataResult<Unit> =
        when (val result = safeApiCall(defaultJson) { cloudApi.firmwareUpdate(deviceId) }) {
            is DataResult.Success -> DataResult.Success(Unit)
            is DataResult.Failure -> result
        }

    override suspend fun rename(deviceId: String, name: String): DataResult<Unit> =
        when (val result = safeApiCall(defaultJson) {
            // The patch carries only the new name.
            cloudApi.patchDevice(deviceId, DevicePatchDto(name = name))
        }) {
            is DataResult.Success -> DataResult.Success(Unit)
            is DataResult.Failure -> result
        }

    /** Retires the device, then deletes it, retrying while the cloud answers 409.
     *  A 404 at either step means the device is already gone and counts as success. */
    override suspend fun removeFromAccount(deviceId: String): DataResult<Unit> {
        when (val retired = safeApiCall(defaultJson) { cloudApi.retireDevice(deviceId, true) }) {
            is DataResult.Failure -> {
                // Any other retire failure stops removal before delete is tried.
                if ((retired.error as? PergolaError.Api)?.httpCode == 404) return DataResult.Success(Unit)
                return retired
            }
            is DataResult.Success -> Unit
        }
        // This placeholder is replaced on every failed try, so it is returned unchanged only if
        // REMOVE_TRIES is zero.
        var last: DataResult<Unit> = DataResult.Failure(PergolaError.Server("removal did not finish"))
        repeat(REMOVE_TRIES) {
            // There is no wait before the first try, so 30 tries give at most 29 waits of 1000 ms,
            // about 29 seconds in all.
            if (it > 0) delay(REMOVE_RETRY_MS)
            when (val deleted = safeApiCallUnit(defaultJson) { cloudApi.deleteDevice(deviceId) }) {
                is DataResult.Success -> return deleted
                is DataResult.Failure -> {
                    last = deleted
                    // Errors that are not PergolaError.Api give a null code, so they fall to the
                    // else branch and end the loop at once.
                    when ((deleted.error as? PergolaError.Api)?.httpCode) {
                        404 -> return DataResult.Success(Unit)
                        409 -> Unit // conflict: wait and retry
                        else -> return deleted
                    }
                }
            }
        }
        // This line is reached only when every try got a 409, so it returns the 30th conflict.
        return last
    }

    private companion object {
        const val REMOVE_TRIES = 30
        const val REMOVE_RETRY_MS = 1_000L
    }
}

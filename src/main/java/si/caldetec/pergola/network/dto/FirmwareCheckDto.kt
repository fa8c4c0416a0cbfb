/*
 * Holds one device's firmware check result as decoded by kotlinx.serialization.
 */
package si.caldetec.pergola.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only device_id is required; a missing update_available decodes as false, and a missing newer
 * decodes as an empty list.
 */
@Serializable
data class FirmwareCheckDto(
    @SerialName("device_id") val deviceId: String,
    val model: String? = null,
    val current: String? = null,
    val latest: FirmwareReleaseDto? = null,
    @SerialName("update_available") val updateAvailable: Boolean = false,
    val newer: List<FirmwareReleaseDto> = emptyList(),
    @SerialName("ota_state") val otaState: OtaStateDto? = null,
)

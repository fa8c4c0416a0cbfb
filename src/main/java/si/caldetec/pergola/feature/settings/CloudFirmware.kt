package si.caldetec.pergola.feature.settings

import si.caldetec.pergola.domain.model.FirmwareStatus

/** One controller from the cloud, with its firmware update status. */
data class CloudFirmware(
    val deviceId: String,
    val name: String,
    val online: Boolean,
    val status: FirmwareStatus,
    val updating: Boolean = false,
    val updateDone: Boolean? = null
)

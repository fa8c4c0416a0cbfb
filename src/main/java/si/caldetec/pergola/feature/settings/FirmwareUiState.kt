package si.caldetec.pergola.feature.settings

/** "Firmware" section: the controller's firmware version and build + the
 *  last-known status of each of the user's controllers in the cloud. */
data class FirmwareUiState(
    val loading: Boolean = true,
    val hasController: Boolean = false,
    val reachable: Boolean = false,
    val version: String = "",
    val build: String = "",
    val check: FirmwareCheckState = FirmwareCheckState.IDLE,
    val cloud: List<CloudFirmware> = emptyList()
)

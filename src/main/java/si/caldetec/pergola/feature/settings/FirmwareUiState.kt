package si.caldetec.pergola.feature.settings

/** "Firmware" section: the controller's firmware version and build + the
 *  last-known status of each of the user's controllers in the cloud. */
data class FirmwareUiState(
    val loading: Boolean = true,
    val hasPrimary: Boolean = false,
    val versionLoaded: Boolean = false,
    val fw: String = "",
    val build: String = "",
    val checkState: FirmwareCheckState = FirmwareCheckState.IDLE,
    val cloud: List<CloudFirmware> = emptyList()
)

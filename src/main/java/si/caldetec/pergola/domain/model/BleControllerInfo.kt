package si.caldetec.pergola.domain.model

/**
 * Values reported by a controller over BLE. Everything except [hardwareId]
 * stays null / false until it has been received.
 */
data class BleControllerInfo(
    val hardwareId: String,
    val deviceId: String? = null,
    val firmware: String? = null,
    val cloud: Boolean = false,
    val linkAfterWifi: Boolean = false,
)

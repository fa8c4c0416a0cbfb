package si.caldetec.pergola.domain.model

/**
 * A Wi-Fi network discovered by a scan.
 * [secure] = needs a password; [channel] is null if not reported.
 */
data class WifiNetwork(
    val ssid: String,
    val rssi: Int,
    val secure: Boolean,
    val channel: Int? = null,
)

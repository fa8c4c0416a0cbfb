package si.caldetec.pergola.domain.model

/**
 * The hub's Wi-Fi station signal: whether the station is [up], its [rssi]
 * and the connected [ssid].
 */
data class WifiSignal(
    val up: Boolean,
    val rssi: Int,
    val ssid: String = "",
)

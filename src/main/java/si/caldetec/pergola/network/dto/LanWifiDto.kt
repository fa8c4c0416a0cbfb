package si.caldetec.pergola.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The controller's Wi-Fi station: whether it is up, its signal and network, and the name of its
 * own access point (`MP-Pergola-XXXX`, which carries the hardware key).
 */
@Serializable
data class LanWifiDto(
    val up: Boolean = false,
    val rssi: Int = 0,
    val ssid: String = "",
    @SerialName("ap_ssid") val apSsid: String? = null,
)

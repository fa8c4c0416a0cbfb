package si.caldetec.pergola.network.dto

import kotlinx.serialization.Serializable

/**
 * MQTT settings. No password field is carried here.
 */
@Serializable
data class LanMqttDto(
    val host: String = "",
    val port: Int = 1883,
    val user: String = "",
    val on: Boolean = false,
)

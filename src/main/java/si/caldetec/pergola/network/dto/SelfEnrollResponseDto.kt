package si.caldetec.pergola.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The cloud identity a self-enrolled controller gets: its device id and MQTT password, and the
 * site it landed in (null when none).
 */
@Serializable
data class SelfEnrollResponseDto(
    @SerialName("device_id") val deviceId: String,
    @SerialName("mqtt_password") val mqttPassword: String,
    @SerialName("site_id") val siteId: String? = null,
)

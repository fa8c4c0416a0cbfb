package si.caldetec.pergola.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every section is optional: any field may be absent and then falls back to its default.
 */
@Serializable
data class LanStateDto(
    val dev: LanDevDto? = null,
    val wifi: LanWifiDto? = null,
    val mqtt: LanMqttDto? = null,
    val cloud: LanCloudDto? = null,
    val endpoints: List<LanEndpointDto> = emptyList(),
    @SerialName("max_ep") val maxEp: Int = 0,
)

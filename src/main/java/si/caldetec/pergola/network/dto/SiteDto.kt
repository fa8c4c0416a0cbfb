package si.caldetec.pergola.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and name are required; absent counts decode as 0 and online as false.
 */
@Serializable
data class SiteDto(
    val id: String,
    val name: String,
    val timezone: String = "UTC",
    @SerialName("device_count") val deviceCount: Int = 0,
    @SerialName("entity_count") val entityCount: Int = 0,
    val online: Boolean = false,
)

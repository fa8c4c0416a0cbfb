/*
 * Device update body; both fields default to null, and siteId serializes as site_id.
 */
package si.caldetec.pergola.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DevicePatchDto(
    val name: String? = null,
    @SerialName("site_id") val siteId: String? = null,
)

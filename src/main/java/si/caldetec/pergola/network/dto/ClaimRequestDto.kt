package si.caldetec.pergola.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields are required and are serialized under snake_case JSON keys.
 */
@Serializable
data class ClaimRequestDto(
    @SerialName("claim_code") val claimCode: String,
    @SerialName("site_id") val siteId: String,
)

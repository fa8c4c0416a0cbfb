package si.caldetec.pergola.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The code and site are required and are serialized under snake_case JSON keys; the
 * proof-of-presence nonce is sent only when the claim has one.
 */
@Serializable
data class ClaimRequestDto(
    @SerialName("claim_code") val claimCode: String,
    @SerialName("site_id") val siteId: String,
    val nonce: String? = null,
)

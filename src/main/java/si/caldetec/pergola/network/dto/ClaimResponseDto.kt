/*
 * Holds a claim reply decoded from JSON.
 */
package si.caldetec.pergola.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only device_id is required; a missing status or site_id decodes as null.
 */
@Serializable
data class ClaimResponseDto(
    @SerialName("device_id") val deviceId: String,
    val status: String? = null,
    @SerialName("site_id") val siteId: String? = null,
)

package si.caldetec.pergola.network.dto

import kotlinx.serialization.Serializable

/**
 * OTA update status payload.
 */
@Serializable
data class OtaStateDto(
    val state: String? = null,
    val pct: Int? = null,
    val err: String? = null,
    val version: String? = null,
    val at: String? = null
)

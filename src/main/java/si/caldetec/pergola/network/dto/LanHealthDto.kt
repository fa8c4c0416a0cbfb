package si.caldetec.pergola.network.dto

import kotlinx.serialization.Serializable

/**
 * Health response; the defaults let a reply missing either field still decode.
 */
@Serializable
data class LanHealthDto(
    val fw: String = "",
    /** Pairing state; null when absent from the response. */
    val pair: LanPairDto? = null,
)

/*
 * Holds three optional strings, latest, min and url, for kotlinx.serialization.
 */
package si.caldetec.pergola.network.dto

import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so absent JSON keys still decode.
 */
@Serializable
data class AppLatestDto(
    val latest: String? = null,
    val min: String? = null,
    val url: String? = null,
)

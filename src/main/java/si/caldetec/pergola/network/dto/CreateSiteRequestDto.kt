/*
 * Serializable site creation body; timezone defaults to UTC when the caller gives none.
 */
package si.caldetec.pergola.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateSiteRequestDto(
    val name: String,
    val timezone: String = "UTC",
)

/*
 * Serializable request body that carries a single credential string.
 */
package si.caldetec.pergola.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class GoogleAuthRequestDto(
    val credential: String
)

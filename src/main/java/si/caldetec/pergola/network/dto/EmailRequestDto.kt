/*
 * Serializable request body wrapping a single required email string.
 */
package si.caldetec.pergola.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class EmailRequestDto(val email: String)

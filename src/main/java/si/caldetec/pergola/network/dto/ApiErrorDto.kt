package si.caldetec.pergola.network.dto

import kotlinx.serialization.Serializable

/**
 * JSON error body returned by the API. All fields are optional.
 */
@Serializable
data class ApiErrorDto(
    val error: String? = null,
    val message: String? = null,
    val detail: String? = null,
)

package si.caldetec.pergola.network.dto

import kotlinx.serialization.Serializable

/**
 * Generic response with a success flag and an optional message.
 */
@Serializable
data class MessageResponseDto(
    val ok: Boolean = true,
    val message: String? = null
)

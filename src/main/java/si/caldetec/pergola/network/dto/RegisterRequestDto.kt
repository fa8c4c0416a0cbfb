package si.caldetec.pergola.network.dto

import kotlinx.serialization.Serializable

/** Account registration body; a null name is left out. */
@Serializable
data class RegisterRequestDto(
    val email: String,
    val password: String,
    val name: String? = null,
)

package si.caldetec.pergola.network.dto

import kotlinx.serialization.Serializable

/** Email/password sign-in body. */
@Serializable
data class LoginRequestDto(
    val email: String,
    val password: String,
)

package si.caldetec.pergola.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tokens from login, google and refresh. expires_in is the access token's lifetime in seconds;
 * an absent refresh_token decodes as null.
 */
@Serializable
data class TokenResponseDto(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("expires_in") val expiresIn: Long,
)

package si.caldetec.pergola.auth

/** Cloud-side credential pair: access + refresh tokens plus the
 *  absolute expiry timestamp of the access token. */
data class CloudSession(
    val accessToken: String?,
    val refreshToken: String?,
    val expiresAtEpochSec: Long,
)

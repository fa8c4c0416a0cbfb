package si.caldetec.pergola.domain.repository

/** Bearer-token source for remote calls. */
interface TokenProvider {
    /** Current access token, or null. */
    suspend fun accessToken(): String?

    /** Force-refresh and return the new access token, or null. */
    suspend fun refreshToken(): String?
}

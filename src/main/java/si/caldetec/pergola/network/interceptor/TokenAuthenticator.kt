package si.caldetec.pergola.network.interceptor

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import si.caldetec.pergola.domain.repository.TokenProvider

/**
 * Answers a 401 from the cloud API: forces one token refresh and retries the request once with
 * the new bearer. Gives up (returns null, so the 401 reaches the caller) when the request was
 * already a retry or no new token can be had.
 */
@Singleton
class TokenAuthenticator @Inject constructor(
    private val tokens: TokenProvider,
) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {
        if (response.priorResponse != null) return null
        val token = runBlocking { tokens.refreshToken() } ?: return null
        return response.request.newBuilder().header("Authorization", "Bearer $token").build()
    }
}

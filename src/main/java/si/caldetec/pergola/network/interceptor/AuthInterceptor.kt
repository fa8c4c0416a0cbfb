package si.caldetec.pergola.network.interceptor

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response
import si.caldetec.pergola.domain.repository.TokenProvider

/**
 * Adds `Authorization: Bearer <access token>` to every cloud API request. The token comes from
 * [TokenProvider.accessToken], which refreshes it first when it is about to expire; without a
 * session the request goes out bare and the server's 401 decides.
 */
@Singleton
class AuthInterceptor @Inject constructor(
    private val tokens: TokenProvider,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // OkHttp calls interceptors on its own threads, so blocking here holds no UI thread.
        val token = runBlocking { tokens.accessToken() }
            ?: return chain.proceed(chain.request())
        return chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
    }
}

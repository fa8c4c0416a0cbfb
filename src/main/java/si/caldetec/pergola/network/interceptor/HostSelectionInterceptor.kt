package si.caldetec.pergola.network.interceptor

import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response
import si.caldetec.pergola.network.ApiConfig

/**
 * Sends each request to the current cloud base URL ([ApiConfig.baseUrl]): scheme, host and port
 * are taken from it, the path and query stay. Retrofit's own base URL is only a placeholder.
 */
@Singleton
class HostSelectionInterceptor @Inject constructor(
    private val apiConfig: ApiConfig,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // An unparsable base leaves the request as it is.
        val base = apiConfig.baseUrl().toHttpUrlOrNull() ?: return chain.proceed(request)
        val url = request.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
        return chain.proceed(request.newBuilder().url(url).build())
    }
}

package si.caldetec.pergola.network.interceptor

import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Marks every state-changing request (anything but GET and HEAD) with `X-Pergola-Request: 1`,
 * the header the auth endpoints carry by hand.
 */
@Singleton
class MutationHeaderInterceptor @Inject constructor() : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.method == "GET" || request.method == "HEAD") return chain.proceed(request)
        return chain.proceed(request.newBuilder().header("X-Pergola-Request", "1").build())
    }
}

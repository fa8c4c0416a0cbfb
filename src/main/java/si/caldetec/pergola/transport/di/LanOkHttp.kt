package si.caldetec.pergola.transport.di

import javax.inject.Qualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Dedicated LAN [okhttp3.OkHttpClient]: uses the LAN cookie jar, so the `sid` login cookie
 * persists per host.
 */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class LanOkHttp

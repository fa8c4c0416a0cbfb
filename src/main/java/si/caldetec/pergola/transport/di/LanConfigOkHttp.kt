package si.caldetec.pergola.transport.di

import javax.inject.Qualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * LAN config-portal [okhttp3.OkHttpClient]: uses the LAN cookie jar and does not follow
 * redirects.
 */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class LanConfigOkHttp

package si.caldetec.pergola.transport.di

import javax.inject.Qualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/** [retrofit2.Retrofit] for the device's LAN config portal. */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class LanConfigRetrofit

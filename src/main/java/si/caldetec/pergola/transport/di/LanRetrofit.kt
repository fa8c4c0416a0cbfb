package si.caldetec.pergola.transport.di

import javax.inject.Qualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * [retrofit2.Retrofit] for the device's dynamic LAN IP. It points at a placeholder base URL —
 * every LanApi method takes the full per-device URL. Built with the kotlinx.serialization
 * converter so LanApi's typed-Dto responses decode.
 */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class LanRetrofit

package si.caldetec.pergola.network.di

import javax.inject.Qualifier

/**
 * Qualifier for the fully-wired cloud API OkHttp client (user-agent + host-selection + auth +
 * mutation header + token authenticator + logging). Distinct from [AuthOkHttp], the bare
 * client without auth interceptor and authenticator.
 */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class PergolaOkHttp

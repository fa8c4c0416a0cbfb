package si.caldetec.pergola.network.di

import javax.inject.Qualifier

/**
 * Qualifier for the bare OkHttp client used for auth traffic. It carries the User-Agent,
 * host-selection and (redacting) logging interceptors but has no auth interceptor and no
 * authenticator. Distinct from [PergolaOkHttp], the fully-wired API client.
 */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class AuthOkHttp

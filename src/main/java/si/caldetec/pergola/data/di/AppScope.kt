package si.caldetec.pergola.data.di

import javax.inject.Qualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/** Qualifies the application-wide coroutine scope. */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class AppScope

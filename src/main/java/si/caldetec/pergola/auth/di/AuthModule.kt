/*
 * Hilt bindings that hand one AuthRepositoryImpl out under two domain interfaces, AuthRepository
 * and TokenProvider, within the singleton component.
 */
package si.caldetec.pergola.auth.di

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import si.caldetec.pergola.auth.AuthRepositoryImpl
import si.caldetec.pergola.domain.repository.AuthRepository
import si.caldetec.pergola.domain.repository.TokenProvider

@Module
@InstallIn(SingletonComponent::class)
abstract class AuthModule {
    @Binds
    @Singleton
    abstract fun bindAuthRepository(impl: AuthRepositoryImpl): AuthRepository

    /**
     * Code that injects TokenProvider also receives an AuthRepositoryImpl, cached once for the
     * component's lifetime.
     */
    @Binds
    @Singleton
    abstract fun bindTokenProvider(impl: AuthRepositoryImpl): TokenProvider
}

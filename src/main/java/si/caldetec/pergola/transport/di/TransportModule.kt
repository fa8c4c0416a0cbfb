/*
 * Binds the transport domain interfaces to their implementations in the app-wide Hilt singleton
 * component. Because each binding is scoped, every injection of an interface gets the same
 * implementation instance.
 */
package si.caldetec.pergola.transport.di

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import si.caldetec.pergola.domain.repository.CloudLinkRepository
import si.caldetec.pergola.domain.transport.LanConnectivity
import si.caldetec.pergola.domain.transport.TransportResolver
import si.caldetec.pergola.transport.CloudLinkRepositoryImpl
import si.caldetec.pergola.transport.DefaultTransportResolver
import si.caldetec.pergola.transport.lan.LanConnectivityImpl

@Module
@InstallIn(SingletonComponent::class)
abstract class TransportModule {

    @Binds
    @Singleton
    abstract fun bindLanConnectivity(impl: LanConnectivityImpl): LanConnectivity

    @Binds
    @Singleton
    abstract fun bindCloudLinkRepository(impl: CloudLinkRepositoryImpl): CloudLinkRepository

    /**
     * Callers of TransportResolver get DefaultTransportResolver, so changing the resolver means
     * changing only this binding.
     */
    @Binds
    @Singleton
    abstract fun bindTransportResolver(impl: DefaultTransportResolver): TransportResolver
}

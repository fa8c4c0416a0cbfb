/*
 * Hilt bindings that map each domain repository interface to its data-layer implementation in the
 * singleton component, so injection sites depend only on the interfaces.
 */
package si.caldetec.pergola.data.di

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import si.caldetec.pergola.data.repository.AppUpdateRepositoryImpl
import si.caldetec.pergola.data.repository.DeviceRepositoryImpl
import si.caldetec.pergola.data.repository.EntityRepositoryImpl
import si.caldetec.pergola.data.repository.LocalDeviceRepositoryImpl
import si.caldetec.pergola.data.repository.SettingsRepositoryImpl
import si.caldetec.pergola.data.repository.SiteRepositoryImpl
import si.caldetec.pergola.domain.repository.AppUpdateRepository
import si.caldetec.pergola.domain.repository.DeviceRepository
import si.caldetec.pergola.domain.repository.EntityRepository
import si.caldetec.pergola.domain.repository.LocalDeviceRepository
import si.caldetec.pergola.domain.repository.SettingsRepository
import si.caldetec.pergola.domain.repository.SiteRepository

@Module
@InstallIn(SingletonComponent::class)
abstract class DataModule {
    @Binds
    @Singleton
    abstract fun bindSiteRepository(impl: SiteRepositoryImpl): SiteRepository

    @Binds
    @Singleton
    abstract fun bindDeviceRepository(impl: DeviceRepositoryImpl): DeviceRepository

    @Binds
    @Singleton
    abstract fun bindEntityRepository(impl: EntityRepositoryImpl): EntityRepository

    @Binds
    @Singleton
    abstract fun bindSettingsRepository(impl: SettingsRepositoryImpl): SettingsRepository

    @Binds
    @Singleton
    abstract fun bindLocalDeviceRepository(impl: LocalDeviceRepositoryImpl): LocalDeviceRepository

    @Binds
    abstract fun bindAppUpdateRepository(impl: AppUpdateRepositoryImpl): AppUpdateRepository
}

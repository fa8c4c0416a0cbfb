/*
 * Hilt supplies these bindings from the app-wide singleton component, so anything injecting the
 * domain interfaces gets the provisioning implementations.
 */
package si.caldetec.pergola.provisioning.di

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

import si.caldetec.pergola.domain.repository.BleProvisioning
import si.caldetec.pergola.domain.repository.ProvisioningRepository
import si.caldetec.pergola.provisioning.EspBleProvisioner
import si.caldetec.pergola.provisioning.ProvisioningRepositoryImpl

/** Binds the BLE provisioner and the repository. */
@Module
@InstallIn(SingletonComponent::class)
abstract class ProvisioningModule {
    /**
     * Anything injecting BleProvisioning receives one shared EspBleProvisioner instance.
     */
    @Binds
    @Singleton
    abstract fun bindBleProvisioning(impl: EspBleProvisioner): BleProvisioning

    /**
     * Anything injecting ProvisioningRepository receives one shared ProvisioningRepositoryImpl
     * instance.
     */
    @Binds
    @Singleton
    abstract fun bindProvisioningRepository(impl: ProvisioningRepositoryImpl): ProvisioningRepository
}

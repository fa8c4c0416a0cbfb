/*
 * Builds FirmwareViewModel instances for Dagger from six providers: local devices, entities, LAN
 * connectivity, auth, sites and devices. The constructor only stores the providers. Each get call
 * reads all six in field order and passes the results to newInstance, which calls the view model's
 * constructor.
 */
package si.caldetec.pergola.feature.settings;

import dagger.internal.Factory;

import javax.inject.Provider;

import si.caldetec.pergola.domain.repository.AuthRepository;
import si.caldetec.pergola.domain.repository.DeviceRepository;
import si.caldetec.pergola.domain.repository.EntityRepository;
import si.caldetec.pergola.domain.repository.LocalDeviceRepository;
import si.caldetec.pergola.domain.repository.SiteRepository;
import si.caldetec.pergola.domain.transport.LanConnectivity;

/**
 * The factory holds no state besides the six providers, so one factory can serve any number of get
 * calls, each returning a separate view model.
 */
public final class FirmwareViewModel_Factory implements Factory<FirmwareViewModel> {
  private final Provider<LocalDeviceRepository> localDevicesProvider;

  private final Provider<EntityRepository> entityRepositoryProvider;

  private final Provider<LanConnectivity> lanConnectivityProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<SiteRepository> siteRepositoryProvider;

  private final Provider<DeviceRepository> deviceRepositoryProvider;

  public FirmwareViewModel_Factory(Provider<LocalDeviceRepository> localDevicesProvider,
      Provider<EntityRepository> entityRepositoryProvider,
      Provider<LanConnectivity> lanConnectivityProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<SiteRepository> siteRepositoryProvider,
      Provider<DeviceRepository> deviceRepositoryProvider) {
    this.localDevicesProvider = localDevicesProvider;
    this.entityRepositoryProvider = entityRepositoryProvider;
    this.lanConnectivityProvider = lanConnectivityProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.siteRepositoryProvider = siteRepositoryProvider;
    this.deviceRepositoryProvider = deviceRepositoryProvider;
  }

  /**
   * Every provider is asked for a value on each call. A provider that builds a new object per
   * request therefore gives each view model its own instance.
   */
  @Override
  public FirmwareViewModel get() {
    return newInstance(localDevicesProvider.get(), entityRepositoryProvider.get(), lanConnectivityProvider.get(), authRepositoryProvider.get(), siteRepositoryProvider.get(), deviceRepositoryProvider.get());
  }

  /**
   * Static counterpart to the constructor. Calling it twice with the same arguments gives two
   * factories that share the same provider objects.
   */
  public static FirmwareViewModel_Factory create(
      Provider<LocalDeviceRepository> localDevicesProvider,
      Provider<EntityRepository> entityRepositoryProvider,
      Provider<LanConnectivity> lanConnectivityProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<SiteRepository> siteRepositoryProvider,
      Provider<DeviceRepository> deviceRepositoryProvider) {
    return new FirmwareViewModel_Factory(localDevicesProvider, entityRepositoryProvider, lanConnectivityProvider, authRepositoryProvider, siteRepositoryProvider, deviceRepositoryProvider);
  }

  /**
   * Direct path that skips the providers, for callers that already hold all six dependencies. Its
   * argument order follows the view model constructor.
   */
  public static FirmwareViewModel newInstance(LocalDeviceRepository localDevices,
      EntityRepository entityRepository, LanConnectivity connectivity, AuthRepository authRepository,
      SiteRepository siteRepository, DeviceRepository deviceRepository) {
    return new FirmwareViewModel(localDevices, entityRepository, connectivity, authRepository, siteRepository, deviceRepository);
  }
}

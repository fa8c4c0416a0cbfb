/*
 * Builds SettingsViewModel instances for Dagger from six providers: a Context, settings, auth,
 * local devices, entities and LAN connectivity. The constructor only stores the providers. Each
 * get call reads all six in field order and hands the values to newInstance, which calls the view
 * model's constructor.
 */
package si.caldetec.pergola.feature.settings;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import si.caldetec.pergola.domain.repository.AuthRepository;
import si.caldetec.pergola.domain.repository.EntityRepository;
import si.caldetec.pergola.domain.repository.LocalDeviceRepository;
import si.caldetec.pergola.domain.repository.SettingsRepository;
import si.caldetec.pergola.domain.transport.LanConnectivity;

/**
 * Keeps nothing but the six providers, so one factory can answer repeated get calls, each
 * producing a distinct view model.
 */
public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<LocalDeviceRepository> localDevicesProvider;

  private final Provider<EntityRepository> entityRepositoryProvider;

  private final Provider<LanConnectivity> lanConnectivityProvider;

  public SettingsViewModel_Factory(Provider<Context> contextProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<LocalDeviceRepository> localDevicesProvider,
      Provider<EntityRepository> entityRepositoryProvider,
      Provider<LanConnectivity> lanConnectivityProvider) {
    this.contextProvider = contextProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.localDevicesProvider = localDevicesProvider;
    this.entityRepositoryProvider = entityRepositoryProvider;
    this.lanConnectivityProvider = lanConnectivityProvider;
  }

  /**
   * All six providers are asked for a value on every call. Whether two view models share a
   * dependency therefore depends only on what each provider returns.
   */
  @Override
  public SettingsViewModel get() {
    return newInstance(contextProvider.get(), settingsRepositoryProvider.get(), authRepositoryProvider.get(), localDevicesProvider.get(), entityRepositoryProvider.get(), lanConnectivityProvider.get());
  }

  /**
   * Static counterpart to the constructor. It stores the providers without reading them, so no
   * dependency is created until get runs.
   */
  public static SettingsViewModel_Factory create(Provider<Context> contextProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<LocalDeviceRepository> localDevicesProvider,
      Provider<EntityRepository> entityRepositoryProvider,
      Provider<LanConnectivity> lanConnectivityProvider) {
    return new SettingsViewModel_Factory(contextProvider, settingsRepositoryProvider, authRepositoryProvider, localDevicesProvider, entityRepositoryProvider, lanConnectivityProvider);
  }

  /**
   * Direct construction path for callers that already hold all six dependencies. Its argument
   * order matches the view model constructor.
   */
  public static SettingsViewModel newInstance(Context context,
      SettingsRepository settingsRepository, AuthRepository authRepository,
      LocalDeviceRepository localDevices, EntityRepository entityRepository,
      LanConnectivity connectivity) {
    return new SettingsViewModel(context, settingsRepository, authRepository, localDevices, entityRepository, connectivity);
  }
}

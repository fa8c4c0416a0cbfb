/*
 * Builds ControlViewModel objects from nine dependencies, each held behind its own Provider. The
 * constructor and create() only store the providers, and nothing is resolved until get() is
 * called. get() then pulls one value from every provider and passes them to newInstance(), which
 * calls the ControlViewModel constructor. The dependencies are a context, six repositories, a LAN
 * connectivity object and an app update repository. Keeping the parameter order the same across
 * create(), the constructor and newInstance() keeps the factory readable, and the distinct types
 * mean the compiler rejects any mismatch.
 */
package si.caldetec.pergola.feature.sites;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import si.caldetec.pergola.domain.repository.AppUpdateRepository;
import si.caldetec.pergola.domain.repository.AuthRepository;
import si.caldetec.pergola.domain.repository.CloudLinkRepository;
import si.caldetec.pergola.domain.repository.DeviceRepository;
import si.caldetec.pergola.domain.repository.EntityRepository;
import si.caldetec.pergola.domain.repository.LocalDeviceRepository;
import si.caldetec.pergola.domain.repository.SettingsRepository;
import si.caldetec.pergola.domain.transport.LanConnectivity;

public final class ControlViewModel_Factory implements Factory<ControlViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<LocalDeviceRepository> localDevicesProvider;

  private final Provider<EntityRepository> entityRepositoryProvider;

  private final Provider<LanConnectivity> lanConnectivityProvider;

  private final Provider<SettingsRepository> settingsProvider;

  private final Provider<CloudLinkRepository> cloudLinkProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<DeviceRepository> deviceRepositoryProvider;

  private final Provider<AppUpdateRepository> appUpdatesProvider;

  /**
   * No provider is called here, so building the factory has no side effects and cannot fail
   * because a dependency is unavailable.
   */
  public ControlViewModel_Factory(Provider<Context> contextProvider,
      Provider<LocalDeviceRepository> localDevicesProvider,
      Provider<EntityRepository> entityRepositoryProvider,
      Provider<LanConnectivity> lanConnectivityProvider,
      Provider<SettingsRepository> settingsProvider,
      Provider<CloudLinkRepository> cloudLinkProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<AppUpdateRepository> appUpdatesProvider) {
    this.contextProvider = contextProvider;
    this.localDevicesProvider = localDevicesProvider;
    this.entityRepositoryProvider = entityRepositoryProvider;
    this.lanConnectivityProvider = lanConnectivityProvider;
    this.settingsProvider = settingsProvider;
    this.cloudLinkProvider = cloudLinkProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.deviceRepositoryProvider = deviceRepositoryProvider;
    this.appUpdatesProvider = appUpdatesProvider;
  }

  @Override
  public ControlViewModel get() {
    // The nine providers are read left to right on each call, and each call yields a new
    // ControlViewModel. If any provider throws, the ones after it are never asked and no view
    // model is built.
    return newInstance(contextProvider.get(), localDevicesProvider.get(), entityRepositoryProvider.get(), lanConnectivityProvider.get(), settingsProvider.get(), cloudLinkProvider.get(), authRepositoryProvider.get(), deviceRepositoryProvider.get(), appUpdatesProvider.get());
  }

  /**
   * Has the same effect as calling the constructor, and is the static entry point that other
   * Dagger factories use.
   */
  public static ControlViewModel_Factory create(Provider<Context> contextProvider,
      Provider<LocalDeviceRepository> localDevicesProvider,
      Provider<EntityRepository> entityRepositoryProvider,
      Provider<LanConnectivity> lanConnectivityProvider,
      Provider<SettingsRepository> settingsProvider,
      Provider<CloudLinkRepository> cloudLinkProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<AppUpdateRepository> appUpdatesProvider) {
    return new ControlViewModel_Factory(contextProvider, localDevicesProvider, entityRepositoryProvider, lanConnectivityProvider, settingsProvider, cloudLinkProvider, authRepositoryProvider, deviceRepositoryProvider, appUpdatesProvider);
  }

  /**
   * Lets a caller that already holds resolved dependencies skip the providers. Each argument goes
   * to the same position in the ControlViewModel constructor. Because all nine types differ, a
   * swapped pair is a compile error rather than a miswired object.
   */
  public static ControlViewModel newInstance(Context context,
      LocalDeviceRepository localDevices, EntityRepository entityRepository,
      LanConnectivity lanConnectivity, SettingsRepository settings,
      CloudLinkRepository cloudLink, AuthRepository authRepository,
      DeviceRepository deviceRepository, AppUpdateRepository appUpdates) {
    return new ControlViewModel(context, localDevices, entityRepository, lanConnectivity, settings, cloudLink, authRepository, deviceRepository, appUpdates);
  }
}

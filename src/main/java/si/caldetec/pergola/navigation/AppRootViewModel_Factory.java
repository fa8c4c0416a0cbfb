/*
 * Builds AppRootViewModel instances for Dagger's object graph. get() pulls one AuthRepository and
 * one LocalDeviceRepository from the held providers and passes them to newInstance, which calls
 * the view model's constructor. create and the constructor only store the providers, so no
 * repository is obtained until get() runs.
 */
package si.caldetec.pergola.navigation;

import dagger.internal.Factory;

import javax.inject.Provider;

import si.caldetec.pergola.domain.repository.AuthRepository;
import si.caldetec.pergola.domain.repository.LocalDeviceRepository;

public final class AppRootViewModel_Factory implements Factory<AppRootViewModel> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<LocalDeviceRepository> localDevicesProvider;

  public AppRootViewModel_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<LocalDeviceRepository> localDevicesProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.localDevicesProvider = localDevicesProvider;
  }

  @Override
  public AppRootViewModel get() {
    // Each call resolves both providers again and returns a new view model. Whether the
    // repositories are shared between view models depends on how those bindings are scoped.
    return newInstance(authRepositoryProvider.get(), localDevicesProvider.get());
  }

  public static AppRootViewModel_Factory create(
      Provider<AuthRepository> authRepositoryProvider,
      Provider<LocalDeviceRepository> localDevicesProvider) {
    return new AppRootViewModel_Factory(authRepositoryProvider, localDevicesProvider);
  }

  public static AppRootViewModel newInstance(AuthRepository authRepository,
      LocalDeviceRepository localDevices) {
    return new AppRootViewModel(authRepository, localDevices);
  }
}

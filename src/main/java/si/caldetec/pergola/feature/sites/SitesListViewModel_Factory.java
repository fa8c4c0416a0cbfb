/*
 * Builds SitesListViewModel objects from seven dependencies held as Providers. These are a
 * context, a site repository, an auth repository, a saved state handle, LAN connectivity, local
 * devices and a cloud link repository. Construction and create() only store the providers. get()
 * resolves every provider and hands the values to newInstance(), which calls the
 * SitesListViewModel constructor in that same order. All seven types differ, so the compiler
 * catches any argument placed in the wrong slot.
 */
package si.caldetec.pergola.feature.sites;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import javax.inject.Provider;

import si.caldetec.pergola.domain.repository.AuthRepository;
import si.caldetec.pergola.domain.repository.CloudLinkRepository;
import si.caldetec.pergola.domain.repository.LocalDeviceRepository;
import si.caldetec.pergola.domain.repository.SiteRepository;
import si.caldetec.pergola.domain.transport.LanConnectivity;

public final class SitesListViewModel_Factory implements Factory<SitesListViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<SiteRepository> siteRepositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<LanConnectivity> lanConnectivityProvider;

  private final Provider<LocalDeviceRepository> localDevicesProvider;

  private final Provider<CloudLinkRepository> cloudLinkProvider;

  /**
   * Only stores references, so creating the factory resolves nothing and cannot fail because a
   * dependency is missing.
   */
  public SitesListViewModel_Factory(Provider<Context> contextProvider,
      Provider<SiteRepository> siteRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<SavedStateHandle> savedStateProvider,
      Provider<LanConnectivity> lanConnectivityProvider,
      Provider<LocalDeviceRepository> localDevicesProvider,
      Provider<CloudLinkRepository> cloudLinkProvider) {
    this.contextProvider = contextProvider;
    this.siteRepositoryProvider = siteRepositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.savedStateProvider = savedStateProvider;
    this.lanConnectivityProvider = lanConnectivityProvider;
    this.localDevicesProvider = localDevicesProvider;
    this.cloudLinkProvider = cloudLinkProvider;
  }

  @Override
  public SitesListViewModel get() {
    // The providers are read left to right on each call, yielding a new SitesListViewModel each
    // time. If one throws, the providers after it are not called and no view model is returned.
    return newInstance(contextProvider.get(), siteRepositoryProvider.get(), authRepositoryProvider.get(), savedStateProvider.get(), lanConnectivityProvider.get(), localDevicesProvider.get(), cloudLinkProvider.get());
  }

  /**
   * Has the same effect as the constructor, and is the static form used by other Dagger factories.
   */
  public static SitesListViewModel_Factory create(Provider<Context> contextProvider,
      Provider<SiteRepository> siteRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<SavedStateHandle> savedStateProvider,
      Provider<LanConnectivity> lanConnectivityProvider,
      Provider<LocalDeviceRepository> localDevicesProvider,
      Provider<CloudLinkRepository> cloudLinkProvider) {
    return new SitesListViewModel_Factory(contextProvider, siteRepositoryProvider, authRepositoryProvider, savedStateProvider, lanConnectivityProvider, localDevicesProvider, cloudLinkProvider);
  }

  /**
   * Skips the providers for callers that already have resolved values, forwarding each argument to
   * the matching constructor position.
   */
  public static SitesListViewModel newInstance(Context context, SiteRepository siteRepository,
      AuthRepository authRepository, SavedStateHandle savedStateHandle,
      LanConnectivity lanConnectivity, LocalDeviceRepository localDevices,
      CloudLinkRepository cloudLink) {
    return new SitesListViewModel(context, siteRepository, authRepository, savedStateHandle, lanConnectivity, localDevices, cloudLink);
  }
}

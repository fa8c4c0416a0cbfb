/*
 * Builds ProvisionViewModel instances for Dagger from providers of a Context, a BleProvisioning,
 * an AuthRepository and a CloudLinkRepository. Each get call reads every provider once and hands
 * the four values to newInstance, which calls the constructor.
 */
package si.caldetec.pergola.feature.provisioning;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import si.caldetec.pergola.domain.repository.AuthRepository;
import si.caldetec.pergola.domain.repository.BleProvisioning;
import si.caldetec.pergola.domain.repository.CloudLinkRepository;

public final class ProvisionViewModel_Factory implements Factory<ProvisionViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<BleProvisioning> bleProvider;

  private final Provider<AuthRepository> authProvider;

  private final Provider<CloudLinkRepository> cloudLinkProvider;

  public ProvisionViewModel_Factory(Provider<Context> contextProvider,
      Provider<BleProvisioning> bleProvider, Provider<AuthRepository> authProvider,
      Provider<CloudLinkRepository> cloudLinkProvider) {
    this.contextProvider = contextProvider;
    this.bleProvider = bleProvider;
    this.authProvider = authProvider;
    this.cloudLinkProvider = cloudLinkProvider;
  }

  /**
   * Produces a fresh view model on each call. The providers are read in the same order the
   * constructor declares its parameters.
   */
  @Override
  public ProvisionViewModel get() {
    return newInstance(contextProvider.get(), bleProvider.get(), authProvider.get(), cloudLinkProvider.get());
  }

  /**
   * Static entry point that wraps the given providers without reading them. Nothing is fetched
   * until get runs.
   */
  public static ProvisionViewModel_Factory create(Provider<Context> contextProvider,
      Provider<BleProvisioning> bleProvider, Provider<AuthRepository> authProvider,
      Provider<CloudLinkRepository> cloudLinkProvider) {
    return new ProvisionViewModel_Factory(contextProvider, bleProvider, authProvider, cloudLinkProvider);
  }

  /**
   * Direct construction path for callers that already hold all four dependencies.
   */
  public static ProvisionViewModel newInstance(Context context, BleProvisioning ble,
      AuthRepository auth, CloudLinkRepository cloudLink) {
    return new ProvisionViewModel(context, ble, auth, cloudLink);
  }
}

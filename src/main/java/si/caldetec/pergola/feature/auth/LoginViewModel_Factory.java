/*
 * Supplies LoginViewModel objects, which depend on an Android Context, a CloudAuthManager, an
 * OidcAuthManager and a SettingsRepository. The factory keeps one provider per dependency, and get
 * resolves all four on each call before handing them to newInstance, which invokes the
 * constructor. create and the public constructor are equivalent ways to obtain the factory.
 */
package si.caldetec.pergola.feature.auth;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import si.caldetec.pergola.auth.CloudAuthManager;
import si.caldetec.pergola.auth.OidcAuthManager;
import si.caldetec.pergola.domain.repository.SettingsRepository;

public final class LoginViewModel_Factory implements Factory<LoginViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<CloudAuthManager> cloudAuthProvider;

  private final Provider<OidcAuthManager> oidcAuthProvider;

  private final Provider<SettingsRepository> settingsProvider;

  /**
   * Stores the providers without calling them, so building the factory resolves no dependencies.
   */
  public LoginViewModel_Factory(Provider<Context> contextProvider,
      Provider<CloudAuthManager> cloudAuthProvider, Provider<OidcAuthManager> oidcAuthProvider,
      Provider<SettingsRepository> settingsProvider) {
    this.contextProvider = contextProvider;
    this.cloudAuthProvider = cloudAuthProvider;
    this.oidcAuthProvider = oidcAuthProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public LoginViewModel get() {
    // Arguments are fetched in constructor parameter order: context, cloud auth, oidcAuth, then
    // settings; each call may receive fresh instances, depending on the providers.
    return newInstance(contextProvider.get(), cloudAuthProvider.get(), oidcAuthProvider.get(), settingsProvider.get());
  }

  public static LoginViewModel_Factory create(Provider<Context> contextProvider,
      Provider<CloudAuthManager> cloudAuthProvider, Provider<OidcAuthManager> oidcAuthProvider,
      Provider<SettingsRepository> settingsProvider) {
    return new LoginViewModel_Factory(contextProvider, cloudAuthProvider, oidcAuthProvider, settingsProvider);
  }

  /**
   * Takes already resolved dependencies, for callers that build the view model without providers.
   */
  public static LoginViewModel newInstance(Context context, CloudAuthManager cloudAuth,
      OidcAuthManager oidcAuth, SettingsRepository settings) {
    return new LoginViewModel(context, cloudAuth, oidcAuth, settings);
  }
}

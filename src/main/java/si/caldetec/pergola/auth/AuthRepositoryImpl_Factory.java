/*
 * Builds AuthRepositoryImpl from an OidcAuthManager and a CloudAuthManager. get() pulls one value
 * from each stored provider, the OIDC one first and then the cloud one, and hands both to
 * newInstance. create() only wraps the two providers and resolves neither.
 */
package si.caldetec.pergola.auth;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthRepositoryImpl_Factory implements Factory<AuthRepositoryImpl> {
  private final Provider<OidcAuthManager> oidcProvider;

  private final Provider<CloudAuthManager> cloudProvider;

  public AuthRepositoryImpl_Factory(Provider<OidcAuthManager> oidcProvider,
      Provider<CloudAuthManager> cloudProvider) {
    this.oidcProvider = oidcProvider;
    this.cloudProvider = cloudProvider;
  }

  @Override
  public AuthRepositoryImpl get() {
    // Providers are read at call time, not when the factory is built, so each get() uses whatever
    // the providers return at that moment.
    return newInstance(oidcProvider.get(), cloudProvider.get());
  }

  public static AuthRepositoryImpl_Factory create(Provider<OidcAuthManager> oidcProvider,
      Provider<CloudAuthManager> cloudProvider) {
    return new AuthRepositoryImpl_Factory(oidcProvider, cloudProvider);
  }

  public static AuthRepositoryImpl newInstance(OidcAuthManager oidc, CloudAuthManager cloud) {
    return new AuthRepositoryImpl(oidc, cloud);
  }
}

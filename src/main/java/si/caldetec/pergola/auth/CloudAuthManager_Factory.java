/*
 * Creates CloudAuthManager from an AuthApi, a CloudTokenStore and an AccountHintStore. The three
 * providers are stored at construction and queried only inside get(), in argument order. Building
 * the factory therefore creates none of these dependencies.
 */
package si.caldetec.pergola.auth;

import dagger.internal.Factory;

import javax.inject.Provider;

import si.caldetec.pergola.network.AuthApi;

public final class CloudAuthManager_Factory implements Factory<CloudAuthManager> {
  private final Provider<AuthApi> authApiProvider;

  private final Provider<CloudTokenStore> storeProvider;

  private final Provider<AccountHintStore> hintsProvider;

  public CloudAuthManager_Factory(Provider<AuthApi> authApiProvider,
      Provider<CloudTokenStore> storeProvider, Provider<AccountHintStore> hintsProvider) {
    this.authApiProvider = authApiProvider;
    this.storeProvider = storeProvider;
    this.hintsProvider = hintsProvider;
  }

  @Override
  public CloudAuthManager get() {
    // Each call constructs a new CloudAuthManager, and the providers alone decide whether the
    // three dependencies are shared between calls.
    return newInstance(authApiProvider.get(), storeProvider.get(), hintsProvider.get());
  }

  public static CloudAuthManager_Factory create(Provider<AuthApi> authApiProvider,
      Provider<CloudTokenStore> storeProvider, Provider<AccountHintStore> hintsProvider) {
    return new CloudAuthManager_Factory(authApiProvider, storeProvider, hintsProvider);
  }

  /**
   * The argument order must match the constructor: API first, then token store, then hint store.
   */
  public static CloudAuthManager newInstance(AuthApi authApi, CloudTokenStore store,
      AccountHintStore hints) {
    return new CloudAuthManager(authApi, store, hints);
  }
}

/*
 * Builds SiteRepositoryImpl from a CloudApi, an AuthRepository and a CoroutineScope. The factory
 * keeps three providers and resolves them only in get(), in that order, before passing the values
 * to newInstance for direct construction. create() just wraps the providers.
 */
package si.caldetec.pergola.data.repository;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

import si.caldetec.pergola.domain.repository.AuthRepository;
import si.caldetec.pergola.network.CloudApi;

public final class SiteRepositoryImpl_Factory implements Factory<SiteRepositoryImpl> {
  private final Provider<CloudApi> cloudApiProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  /**
   * Only the CoroutineScope type is fixed here, and which scope is injected depends on the binding
   * behind this provider.
   */
  private final Provider<CoroutineScope> appScopeProvider;

  public SiteRepositoryImpl_Factory(Provider<CloudApi> cloudApiProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<CoroutineScope> appScopeProvider) {
    this.cloudApiProvider = cloudApiProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.appScopeProvider = appScopeProvider;
  }

  @Override
  public SiteRepositoryImpl get() {
    // Every call produces a separate repository with dependencies fetched fresh from the
    // providers.
    return newInstance(cloudApiProvider.get(), authRepositoryProvider.get(), appScopeProvider.get());
  }

  public static SiteRepositoryImpl_Factory create(Provider<CloudApi> cloudApiProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<CoroutineScope> appScopeProvider) {
    return new SiteRepositoryImpl_Factory(cloudApiProvider, authRepositoryProvider, appScopeProvider);
  }

  public static SiteRepositoryImpl newInstance(CloudApi cloudApi, AuthRepository authRepository,
      CoroutineScope appScope) {
    return new SiteRepositoryImpl(cloudApi, authRepository, appScope);
  }
}

/*
 * Builds EntityRepositoryImpl from a TransportResolver, a CloudStreamClient, an AuthRepository and
 * a CoroutineScope. The four providers are stored as given and stay unresolved until get(). get()
 * queries them in that order and passes the values to newInstance, which calls the constructor
 * directly.
 */
package si.caldetec.pergola.data.repository;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

import si.caldetec.pergola.domain.repository.AuthRepository;
import si.caldetec.pergola.domain.transport.TransportResolver;
import si.caldetec.pergola.network.realtime.CloudStreamClient;

public final class EntityRepositoryImpl_Factory implements Factory<EntityRepositoryImpl> {
  private final Provider<TransportResolver> resolverProvider;

  private final Provider<CloudStreamClient> cloudStreamClientProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  /**
   * This field is typed only as CoroutineScope, so which scope arrives depends on the binding that
   * supplied this provider.
   */
  private final Provider<CoroutineScope> appScopeProvider;

  public EntityRepositoryImpl_Factory(Provider<TransportResolver> resolverProvider,
      Provider<CloudStreamClient> cloudStreamClientProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<CoroutineScope> appScopeProvider) {
    this.resolverProvider = resolverProvider;
    this.cloudStreamClientProvider = cloudStreamClientProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.appScopeProvider = appScopeProvider;
  }

  @Override
  public EntityRepositoryImpl get() {
    // Each call fetches all four values anew and returns a separate repository, and nothing is
    // cached here.
    return newInstance(resolverProvider.get(), cloudStreamClientProvider.get(), authRepositoryProvider.get(), appScopeProvider.get());
  }

  public static EntityRepositoryImpl_Factory create(Provider<TransportResolver> resolverProvider,
      Provider<CloudStreamClient> cloudStreamClientProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<CoroutineScope> appScopeProvider) {
    return new EntityRepositoryImpl_Factory(resolverProvider, cloudStreamClientProvider, authRepositoryProvider, appScopeProvider);
  }

  /**
   * The parameter order in create(), newInstance and the constructor must stay resolver, stream
   * client, auth repository, scope. Generated callers pass these arguments by position, so
   * swapping two of them with the same type would go unnoticed.
   */
  public static EntityRepositoryImpl newInstance(TransportResolver resolver,
      CloudStreamClient cloudStreamClient, AuthRepository authRepository, CoroutineScope appScope) {
    return new EntityRepositoryImpl(resolver, cloudStreamClient, authRepository, appScope);
  }
}

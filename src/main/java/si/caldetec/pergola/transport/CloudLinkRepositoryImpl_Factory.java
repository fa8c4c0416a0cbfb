/*
 * Supplies CloudLinkRepositoryImpl objects to Dagger's dependency graph, combining the cloud API,
 * the LAN entity transport and the authentication repository. create() only wraps the three
 * providers; get() resolves them in that order and forwards them to newInstance, which invokes the
 * constructor.
 */
package si.caldetec.pergola.transport;

import dagger.internal.Factory;

import javax.inject.Provider;

import si.caldetec.pergola.domain.repository.AuthRepository;
import si.caldetec.pergola.network.CloudApi;

public final class CloudLinkRepositoryImpl_Factory implements Factory<CloudLinkRepositoryImpl> {
  private final Provider<CloudApi> cloudApiProvider;

  private final Provider<LanEntityTransport> lanProvider;

  private final Provider<AuthRepository> authProvider;

  public CloudLinkRepositoryImpl_Factory(Provider<CloudApi> cloudApiProvider,
      Provider<LanEntityTransport> lanProvider, Provider<AuthRepository> authProvider) {
    this.cloudApiProvider = cloudApiProvider;
    this.lanProvider = lanProvider;
    this.authProvider = authProvider;
  }

  @Override
  public CloudLinkRepositoryImpl get() {
    // Every call resolves all three providers and builds a new repository; this factory keeps no
    // instance of its own.
    return newInstance(cloudApiProvider.get(), lanProvider.get(), authProvider.get());
  }

  public static CloudLinkRepositoryImpl_Factory create(Provider<CloudApi> cloudApiProvider,
      Provider<LanEntityTransport> lanProvider, Provider<AuthRepository> authProvider) {
    return new CloudLinkRepositoryImpl_Factory(cloudApiProvider, lanProvider, authProvider);
  }

  public static CloudLinkRepositoryImpl newInstance(CloudApi cloudApi, LanEntityTransport lan,
      AuthRepository auth) {
    return new CloudLinkRepositoryImpl(cloudApi, lan, auth);
  }
}

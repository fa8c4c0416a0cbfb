/*
 * Supplies GetSitesUseCase objects on demand: get asks the stored SiteRepository provider for a
 * repository and hands it to newInstance, which calls the constructor, so every get returns a new
 * use case.
 */
package si.caldetec.pergola.domain.usecase;

import dagger.internal.Factory;

import javax.inject.Provider;

import si.caldetec.pergola.domain.repository.SiteRepository;

public final class GetSitesUseCase_Factory implements Factory<GetSitesUseCase> {
  private final Provider<SiteRepository> sitesProvider;

  public GetSitesUseCase_Factory(Provider<SiteRepository> sitesProvider) {
    this.sitesProvider = sitesProvider;
  }

  @Override
  public GetSitesUseCase get() {
    // The repository is fetched when get runs, not when the factory is built.
    return newInstance(sitesProvider.get());
  }

  public static GetSitesUseCase_Factory create(Provider<SiteRepository> sitesProvider) {
    return new GetSitesUseCase_Factory(sitesProvider);
  }

  public static GetSitesUseCase newInstance(SiteRepository sites) {
    return new GetSitesUseCase(sites);
  }
}

/*
 * Supplies ObserveSiteEntitiesUseCase objects on demand, wiring each one to an EntityRepository
 * taken from the provider held by the factory; get delegates to newInstance so both paths run the
 * same constructor call.
 */
package si.caldetec.pergola.domain.usecase;

import dagger.internal.Factory;

import javax.inject.Provider;

import si.caldetec.pergola.domain.repository.EntityRepository;

public final class ObserveSiteEntitiesUseCase_Factory implements Factory<ObserveSiteEntitiesUseCase> {
  private final Provider<EntityRepository> entitiesProvider;

  public ObserveSiteEntitiesUseCase_Factory(Provider<EntityRepository> entitiesProvider) {
    this.entitiesProvider = entitiesProvider;
  }

  @Override
  public ObserveSiteEntitiesUseCase get() {
    // Resolves the repository on each call, so the provider decides whether repository instances
    // are shared between use cases.
    return newInstance(entitiesProvider.get());
  }

  public static ObserveSiteEntitiesUseCase_Factory create(
      Provider<EntityRepository> entitiesProvider) {
    return new ObserveSiteEntitiesUseCase_Factory(entitiesProvider);
  }

  /**
   * Static and provider-free, so a caller that already holds a repository can build the use case
   * directly.
   */
  public static ObserveSiteEntitiesUseCase newInstance(EntityRepository entities) {
    return new ObserveSiteEntitiesUseCase(entities);
  }
}

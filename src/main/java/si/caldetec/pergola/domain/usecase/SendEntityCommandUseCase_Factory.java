/*
 * Supplies SendEntityCommandUseCase objects, each built around an EntityRepository that get pulls
 * from the stored provider before delegating to newInstance.
 */
package si.caldetec.pergola.domain.usecase;

import dagger.internal.Factory;

import javax.inject.Provider;

import si.caldetec.pergola.domain.repository.EntityRepository;

public final class SendEntityCommandUseCase_Factory implements Factory<SendEntityCommandUseCase> {
  private final Provider<EntityRepository> entitiesProvider;

  /**
   * Keeps only the provider; no repository is requested until get runs.
   */
  public SendEntityCommandUseCase_Factory(Provider<EntityRepository> entitiesProvider) {
    this.entitiesProvider = entitiesProvider;
  }

  @Override
  public SendEntityCommandUseCase get() {
    return newInstance(entitiesProvider.get());
  }

  public static SendEntityCommandUseCase_Factory create(
      Provider<EntityRepository> entitiesProvider) {
    // Static entry point that does the same as the public constructor.
    return new SendEntityCommandUseCase_Factory(entitiesProvider);
  }

  public static SendEntityCommandUseCase newInstance(EntityRepository entities) {
    return new SendEntityCommandUseCase(entities);
  }
}

/*
 * Builds SiteDetailViewModel objects from six dependencies held behind Providers. These are a
 * context, a saved state handle, a use case for observing site entities, entity and settings
 * repositories, and a use case for sending entity commands. The constructor and create() only
 * store the providers. get() resolves all of them and passes the values on to newInstance(), which
 * calls the SiteDetailViewModel constructor with the arguments in the same order.
 */
package si.caldetec.pergola.feature.sites;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import javax.inject.Provider;

import si.caldetec.pergola.domain.repository.EntityRepository;
import si.caldetec.pergola.domain.repository.SettingsRepository;
import si.caldetec.pergola.domain.usecase.ObserveSiteEntitiesUseCase;
import si.caldetec.pergola.domain.usecase.SendEntityCommandUseCase;

public final class SiteDetailViewModel_Factory implements Factory<SiteDetailViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<ObserveSiteEntitiesUseCase> observeSiteEntitiesProvider;

  private final Provider<EntityRepository> entityRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<SendEntityCommandUseCase> sendCommandProvider;

  /**
   * No dependency is resolved while the factory is being built, so a provider that would fail only
   * fails later, inside get().
   */
  public SiteDetailViewModel_Factory(Provider<Context> contextProvider,
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ObserveSiteEntitiesUseCase> observeSiteEntitiesProvider,
      Provider<EntityRepository> entityRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<SendEntityCommandUseCase> sendCommandProvider) {
    this.contextProvider = contextProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.observeSiteEntitiesProvider = observeSiteEntitiesProvider;
    this.entityRepositoryProvider = entityRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.sendCommandProvider = sendCommandProvider;
  }

  @Override
  public SiteDetailViewModel get() {
    // Every call resolves each provider again and builds a new SiteDetailViewModel, so no view
    // model state is shared between calls through this factory. If a provider throws, the rest are
    // skipped and nothing is returned.
    return newInstance(contextProvider.get(), savedStateHandleProvider.get(), observeSiteEntitiesProvider.get(), entityRepositoryProvider.get(), settingsRepositoryProvider.get(), sendCommandProvider.get());
  }

  /**
   * Does the same as the constructor, and is the static form that other factories call.
   */
  public static SiteDetailViewModel_Factory create(Provider<Context> contextProvider,
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<ObserveSiteEntitiesUseCase> observeSiteEntitiesProvider,
      Provider<EntityRepository> entityRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<SendEntityCommandUseCase> sendCommandProvider) {
    return new SiteDetailViewModel_Factory(contextProvider, savedStateHandleProvider, observeSiteEntitiesProvider, entityRepositoryProvider, settingsRepositoryProvider, sendCommandProvider);
  }

  /**
   * Takes resolved values directly and forwards them position for position to the constructor. All
   * six types are distinct, so an argument in the wrong slot does not compile.
   */
  public static SiteDetailViewModel newInstance(Context context,
      SavedStateHandle savedStateHandle, ObserveSiteEntitiesUseCase observeSiteEntitiesUseCase,
      EntityRepository entityRepository, SettingsRepository settingsRepository,
      SendEntityCommandUseCase sendEntityCommandUseCase) {
    return new SiteDetailViewModel(context, savedStateHandle, observeSiteEntitiesUseCase, entityRepository, settingsRepository, sendEntityCommandUseCase);
  }
}

/*
 * Supplies AppUpdateViewModel objects that need two dependencies, an AppUpdateRepository and an
 * AuthRepository. The factory stores one provider for each; get resolves both and passes them to
 * newInstance, which calls the view model's constructor directly.
 */
package si.caldetec.pergola.feature.auth;

import dagger.internal.Factory;

import javax.inject.Provider;

import si.caldetec.pergola.domain.repository.AppUpdateRepository;
import si.caldetec.pergola.domain.repository.AuthRepository;

public final class AppUpdateViewModel_Factory implements Factory<AppUpdateViewModel> {
  private final Provider<AppUpdateRepository> appUpdatesProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  public AppUpdateViewModel_Factory(Provider<AppUpdateRepository> appUpdatesProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    this.appUpdatesProvider = appUpdatesProvider;
    this.authRepositoryProvider = authRepositoryProvider;
  }

  @Override
  public AppUpdateViewModel get() {
    // Both providers are resolved on every call, so each view model gets whatever instances the
    // providers hand out at that moment, update repository first.
    return newInstance(appUpdatesProvider.get(), authRepositoryProvider.get());
  }

  public static AppUpdateViewModel_Factory create(
      Provider<AppUpdateRepository> appUpdatesProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    return new AppUpdateViewModel_Factory(appUpdatesProvider, authRepositoryProvider);
  }

  /**
   * Takes ready-made repositories, for callers that build the view model without providers.
   */
  public static AppUpdateViewModel newInstance(AppUpdateRepository appUpdates,
      AuthRepository authRepository) {
    return new AppUpdateViewModel(appUpdates, authRepository);
  }
}

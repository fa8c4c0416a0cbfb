/*
 * Builds AddEndpointViewModel objects by keeping one Provider for each constructor argument. A
 * value is pulled from each Provider only when get() runs. create() only wraps the three providers
 * in a new factory. newInstance() goes straight to the constructor with values that are already
 * resolved, so both paths build the view model the same way.
 */
package si.caldetec.pergola.feature.sites;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import javax.inject.Provider;

import si.caldetec.pergola.domain.repository.EntityRepository;

public final class AddEndpointViewModel_Factory implements Factory<AddEndpointViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<EntityRepository> entityRepositoryProvider;

  private final Provider<SavedStateHandle> savedStateProvider;

  public AddEndpointViewModel_Factory(Provider<Context> contextProvider,
      Provider<EntityRepository> entityRepositoryProvider,
      Provider<SavedStateHandle> savedStateProvider) {
    this.contextProvider = contextProvider;
    this.entityRepositoryProvider = entityRepositoryProvider;
    this.savedStateProvider = savedStateProvider;
  }

  @Override
  public AddEndpointViewModel get() {
    // The providers are read again on every call, so each get() builds a new view model. Whether
    // the context, repository and saved state handle are shared between calls depends on how each
    // Provider is bound, not on this factory.
    return newInstance(contextProvider.get(), entityRepositoryProvider.get(), savedStateProvider.get());
  }

  public static AddEndpointViewModel_Factory create(Provider<Context> contextProvider,
      Provider<EntityRepository> entityRepositoryProvider,
      Provider<SavedStateHandle> savedStateProvider) {
    return new AddEndpointViewModel_Factory(contextProvider, entityRepositoryProvider, savedStateProvider);
  }

  /**
   * The three parameter types all differ, so passing arguments in the wrong order fails to compile
   * rather than building a wrongly wired view model.
   */
  public static AddEndpointViewModel newInstance(Context context,
      EntityRepository entityRepository, SavedStateHandle savedStateHandle) {
    return new AddEndpointViewModel(context, entityRepository, savedStateHandle);
  }
}

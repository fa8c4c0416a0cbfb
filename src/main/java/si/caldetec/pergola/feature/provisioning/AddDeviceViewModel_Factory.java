/*
 * Builds AddDeviceViewModel instances for Dagger from four providers: a Context, a
 * ProvisioningRepository, a SiteRepository and a SavedStateHandle. The constructor only stores the
 * providers. Each get call asks every provider for a value and passes the four values to
 * newInstance, which calls the view model's constructor.
 */
package si.caldetec.pergola.feature.provisioning;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import javax.inject.Provider;

import si.caldetec.pergola.domain.repository.ProvisioningRepository;
import si.caldetec.pergola.domain.repository.SiteRepository;

public final class AddDeviceViewModel_Factory implements Factory<AddDeviceViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<ProvisioningRepository> provisioningProvider;

  private final Provider<SiteRepository> siteRepositoryProvider;

  private final Provider<SavedStateHandle> savedStateProvider;

  public AddDeviceViewModel_Factory(Provider<Context> contextProvider,
      Provider<ProvisioningRepository> provisioningProvider,
      Provider<SiteRepository> siteRepositoryProvider,
      Provider<SavedStateHandle> savedStateProvider) {
    this.contextProvider = contextProvider;
    this.provisioningProvider = provisioningProvider;
    this.siteRepositoryProvider = siteRepositoryProvider;
    this.savedStateProvider = savedStateProvider;
  }

  /**
   * Returns a new view model on every call. The providers are read in the constructor's parameter
   * order, so this call and newInstance must keep the same argument order.
   */
  @Override
  public AddDeviceViewModel get() {
    return newInstance(contextProvider.get(), provisioningProvider.get(), siteRepositoryProvider.get(), savedStateProvider.get());
  }

  public static AddDeviceViewModel_Factory create(Provider<Context> contextProvider,
      Provider<ProvisioningRepository> provisioningProvider,
      Provider<SiteRepository> siteRepositoryProvider,
      Provider<SavedStateHandle> savedStateProvider) {
    return new AddDeviceViewModel_Factory(contextProvider, provisioningProvider, siteRepositoryProvider, savedStateProvider);
  }

  /**
   * Lets callers that already hold the four dependencies build the view model directly, without
   * going through providers.
   */
  public static AddDeviceViewModel newInstance(Context context,
      ProvisioningRepository provisioning, SiteRepository siteRepository,
      SavedStateHandle savedState) {
    return new AddDeviceViewModel(context, provisioning, siteRepository, savedState);
  }
}

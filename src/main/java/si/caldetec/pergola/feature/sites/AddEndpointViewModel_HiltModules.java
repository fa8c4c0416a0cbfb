/*
 * Registers AddEndpointViewModel in two Dagger map multibindings that use the same lazily loaded
 * class key. One map holds the view model under the ViewModel type, and the other holds a boolean
 * flag. The two entries must keep matching keys for the view model to be found under both.
 */
package si.caldetec.pergola.feature.sites;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AddEndpointViewModel_HiltModules {
  private AddEndpointViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AddEndpointViewModel.class)
    public abstract ViewModel binds(AddEndpointViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AddEndpointViewModel.class)
    public static boolean provide() {
      // The value is a constant, so only the key's presence in the map carries information.
      return true;
    }
  }
}

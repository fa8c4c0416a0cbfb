/*
 * Puts ControlViewModel into two Dagger map multibindings under a lazily loaded ControlViewModel
 * class key. One map stores the view model as a ViewModel, and the other stores a constant boolean
 * marking that the key exists.
 */
package si.caldetec.pergola.feature.sites;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ControlViewModel_HiltModules {
  private ControlViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Has no body, so Dagger uses the ControlViewModel it builds for the parameter as the map
     * value, typed as ViewModel.
     */
    @Binds
    @IntoMap
    @LazyClassKey(ControlViewModel.class)
    public abstract ViewModel binds(ControlViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ControlViewModel.class)
    public static boolean provide() {
      // The value never varies, so only the presence of this key in the boolean map means
      // anything.
      return true;
    }
  }
}

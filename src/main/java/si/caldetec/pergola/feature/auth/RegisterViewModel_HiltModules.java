/*
 * Declares map contributions for RegisterViewModel: the view model instance goes into a ViewModel
 * map and the constant true into a boolean map, both under the LazyClassKey for RegisterViewModel.
 */
package si.caldetec.pergola.feature.auth;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RegisterViewModel_HiltModules {
  private RegisterViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RegisterViewModel.class)
    public abstract ViewModel binds(RegisterViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(RegisterViewModel.class)
    public static boolean provide() {
      // Always true, so a lookup for this key in the boolean map only tells whether the key is
      // present.
      return true;
    }
  }
}

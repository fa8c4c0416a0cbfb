/*
 * Registers AppRootViewModel in two Dagger map multibindings keyed by its class. BindsModule maps
 * the key to the injected view model, and KeyModule maps the same key to the constant true.
 */
package si.caldetec.pergola.navigation;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AppRootViewModel_HiltModules {
  private AppRootViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AppRootViewModel.class)
    public abstract ViewModel binds(AppRootViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AppRootViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}

/*
 * Registers SiteDetailViewModel in two Dagger map multibindings keyed lazily by its class. One map
 * holds the view model as a ViewModel, and the other holds a boolean entry under the same key.
 * Both keys must name the same class for the view model to be listed in both maps.
 */
package si.caldetec.pergola.feature.sites;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SiteDetailViewModel_HiltModules {
  private SiteDetailViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SiteDetailViewModel.class)
    public abstract ViewModel binds(SiteDetailViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SiteDetailViewModel.class)
    public static boolean provide() {
      // The returned value is fixed, so the entry's meaning lies only in the key being present.
      return true;
    }
  }
}

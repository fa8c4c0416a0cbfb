/*
 * Registers SitesListViewModel in two Dagger map multibindings, each keyed lazily by the
 * SitesListViewModel class. One map holds the view model as a ViewModel, and the other holds a
 * constant boolean flag. The two keys have to stay identical for the entries to match.
 */
package si.caldetec.pergola.feature.sites;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SitesListViewModel_HiltModules {
  private SitesListViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Has no body, so Dagger puts the SitesListViewModel it builds for the parameter into the map
     * as a ViewModel.
     */
    @Binds
    @IntoMap
    @LazyClassKey(SitesListViewModel.class)
    public abstract ViewModel binds(SitesListViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SitesListViewModel.class)
    public static boolean provide() {
      // Always true, so only whether the key appears in the map carries information.
      return true;
    }
  }
}

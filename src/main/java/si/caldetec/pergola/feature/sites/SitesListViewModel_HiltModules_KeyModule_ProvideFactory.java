/*
 * Exposes the constant from SitesListViewModel_HiltModules.KeyModule through Dagger's Factory
 * interface, boxing the boolean from provide() on every get().
 */
package si.caldetec.pergola.feature.sites;

import dagger.internal.Factory;

public final class SitesListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SitesListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SitesListViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Class initialisation runs once, on the first create() call, so all callers share a single
   * instance without locking. The factory holds no fields, so sharing it does not change its
   * result.
   */
  private static final class InstanceHolder {
    private static final SitesListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SitesListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

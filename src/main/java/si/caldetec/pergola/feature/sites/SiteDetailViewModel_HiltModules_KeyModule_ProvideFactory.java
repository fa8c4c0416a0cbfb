/*
 * Wraps the constant from SiteDetailViewModel_HiltModules.KeyModule in Dagger's Factory interface.
 * get() delegates to provide() and boxes the boolean result.
 */
package si.caldetec.pergola.feature.sites;

import dagger.internal.Factory;

public final class SiteDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SiteDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SiteDetailViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder is initialised once, on the first create() call, giving one shared instance without
   * locking. That instance has no state, so sharing it has no effect on results.
   */
  private static final class InstanceHolder {
    private static final SiteDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SiteDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

/*
 * Supplies KeyModule's constant true to Dagger through one shared factory that holds no state.
 */
package si.caldetec.pergola.feature.settings;

import dagger.internal.Factory;

public final class FirmwareViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static FirmwareViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return FirmwareViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * This holder class postpones building the single instance until create first reads INSTANCE.
   * Java's class initialization runs that step exactly once.
   */
  private static final class InstanceHolder {
    private static final FirmwareViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new FirmwareViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

/*
 * Supplies KeyModule's constant true to Dagger through one shared, stateless factory instance.
 */
package si.caldetec.pergola.feature.provisioning;

import dagger.internal.Factory;

public final class AddDeviceViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AddDeviceViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AddDeviceViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * This holder class delays building the single instance until create first reads INSTANCE.
   * Java's class initialization makes that setup run exactly once.
   */
  private static final class InstanceHolder {
    private static final AddDeviceViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AddDeviceViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

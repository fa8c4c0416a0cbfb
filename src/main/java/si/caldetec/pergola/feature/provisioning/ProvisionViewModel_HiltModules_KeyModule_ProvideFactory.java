/*
 * Exposes KeyModule's constant true to Dagger through a single shared factory that holds no state.
 */
package si.caldetec.pergola.feature.provisioning;

import dagger.internal.Factory;

public final class ProvisionViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ProvisionViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ProvisionViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * This holder class defers building the single instance until create first touches INSTANCE.
   * Java's class initialization guarantees it is built once.
   */
  private static final class InstanceHolder {
    private static final ProvisionViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ProvisionViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

/*
 * Adapts the constant from ControlViewModel_HiltModules.KeyModule to Dagger's Factory interface,
 * boxing the result of provide() into a Boolean each time get() runs.
 */
package si.caldetec.pergola.feature.sites;

import dagger.internal.Factory;

public final class ControlViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ControlViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ControlViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Loading of the nested class waits until the first create() call, which creates the only
   * instance exactly once. Sharing that instance is harmless because the factory has no fields.
   */
  private static final class InstanceHolder {
    private static final ControlViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ControlViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

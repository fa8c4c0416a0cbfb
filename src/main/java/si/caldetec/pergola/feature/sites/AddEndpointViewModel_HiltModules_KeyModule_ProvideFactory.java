/*
 * Exposes the constant from AddEndpointViewModel_HiltModules.KeyModule through Dagger's Factory
 * interface. get() boxes the boolean returned by provide() into a Boolean.
 */
package si.caldetec.pergola.feature.sites;

import dagger.internal.Factory;

public final class AddEndpointViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AddEndpointViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AddEndpointViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is initialised on the first create() call and only once, so every caller
   * shares one instance without locking. This is harmless because the factory holds no state.
   */
  private static final class InstanceHolder {
    private static final AddEndpointViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AddEndpointViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

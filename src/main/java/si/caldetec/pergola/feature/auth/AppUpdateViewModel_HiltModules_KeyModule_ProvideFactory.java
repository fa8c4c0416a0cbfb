/*
 * Exposes the key module's constant true through a Boolean factory, handing out one shared factory
 * instance.
 */
package si.caldetec.pergola.feature.auth;

import dagger.internal.Factory;

public final class AppUpdateViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // provide returns a primitive boolean, which is autoboxed to Boolean here.
    return provide();
  }

  /**
   * The holder class is initialized on first access, so the single instance is created lazily and
   * without locking, under the JVM's class-initialization rules.
   */
  public static AppUpdateViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AppUpdateViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final AppUpdateViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AppUpdateViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

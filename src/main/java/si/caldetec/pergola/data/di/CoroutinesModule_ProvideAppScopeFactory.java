/*
 * Exposes the application CoroutineScope from CoroutinesModule to Dagger. The factory holds no
 * state, so create() returns one shared instance kept in a holder class that is loaded lazily.
 */
package si.caldetec.pergola.data.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineScope;

public final class CoroutinesModule_ProvideAppScopeFactory implements Factory<CoroutineScope> {
  @Override
  public CoroutineScope get() {
    return provideAppScope();
  }

  public static CoroutinesModule_ProvideAppScopeFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineScope provideAppScope() {
    // Each call asks the module again, and a null result throws instead of being returned.
    return Preconditions.checkNotNullFromProvides(CoroutinesModule.INSTANCE.provideAppScope());
  }

  private static final class InstanceHolder {
    private static final CoroutinesModule_ProvideAppScopeFactory INSTANCE = new CoroutinesModule_ProvideAppScopeFactory();
  }
}

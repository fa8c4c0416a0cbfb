/*
 * Supplies LocalDeviceRepositoryImpl, whose only dependency is an Android Context. get() fetches
 * the Context from the stored provider at call time and forwards it to newInstance, which calls
 * the constructor.
 */
package si.caldetec.pergola.data.repository;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LocalDeviceRepositoryImpl_Factory implements Factory<LocalDeviceRepositoryImpl> {
  private final Provider<Context> contextProvider;

  public LocalDeviceRepositoryImpl_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LocalDeviceRepositoryImpl get() {
    // A new repository is built on every call, while the provider alone decides whether the
    // Context is shared.
    return newInstance(contextProvider.get());
  }

  public static LocalDeviceRepositoryImpl_Factory create(Provider<Context> contextProvider) {
    return new LocalDeviceRepositoryImpl_Factory(contextProvider);
  }

  public static LocalDeviceRepositoryImpl newInstance(Context context) {
    return new LocalDeviceRepositoryImpl(context);
  }
}

/*
 * Creates MutationHeaderInterceptor instances for Dagger with no dependencies, so every get()
 * simply calls the no-argument constructor.
 */
package si.caldetec.pergola.network.interceptor;

import dagger.internal.Factory;

public final class MutationHeaderInterceptor_Factory implements Factory<MutationHeaderInterceptor> {
  @Override
  public MutationHeaderInterceptor get() {
    return newInstance();
  }

  public static MutationHeaderInterceptor_Factory create() {
    // The factory holds no state, so every caller gets the same lazily initialized holder
    // instance.
    return InstanceHolder.INSTANCE;
  }

  public static MutationHeaderInterceptor newInstance() {
    return new MutationHeaderInterceptor();
  }

  private static final class InstanceHolder {
    private static final MutationHeaderInterceptor_Factory INSTANCE = new MutationHeaderInterceptor_Factory();
  }
}

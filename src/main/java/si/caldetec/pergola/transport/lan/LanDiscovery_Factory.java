/*
 * Produces LanDiscovery objects from a Context and a LanRegistry, both read from their providers
 * when get() runs and passed in that order to the LanDiscovery constructor.
 */
package si.caldetec.pergola.transport.lan;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LanDiscovery_Factory implements Factory<LanDiscovery> {
  private final Provider<Context> contextProvider;

  private final Provider<LanRegistry> registryProvider;

  public LanDiscovery_Factory(Provider<Context> contextProvider,
      Provider<LanRegistry> registryProvider) {
    this.contextProvider = contextProvider;
    this.registryProvider = registryProvider;
  }

  @Override
  public LanDiscovery get() {
    // Returns a new LanDiscovery on each call, since this factory stores none.
    return newInstance(contextProvider.get(), registryProvider.get());
  }

  public static LanDiscovery_Factory create(Provider<Context> contextProvider,
      Provider<LanRegistry> registryProvider) {
    return new LanDiscovery_Factory(contextProvider, registryProvider);
  }

  /**
   * Direct constructor path for callers that already hold both values.
   */
  public static LanDiscovery newInstance(Context context, LanRegistry registry) {
    return new LanDiscovery(context, registry);
  }
}

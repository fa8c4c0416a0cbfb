/*
 * Builds LanConnectivityImpl objects from four dependencies: an Android Context, a LanDiscovery, a
 * LanRegistry and a LocalDeviceRepository. Each is held as a provider and resolved only inside
 * get(), which then calls newInstance. The providers are therefore called in that order: Context,
 * discovery, registry, then repository.
 */
package si.caldetec.pergola.transport.lan;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import si.caldetec.pergola.domain.repository.LocalDeviceRepository;

public final class LanConnectivityImpl_Factory implements Factory<LanConnectivityImpl> {
  private final Provider<Context> contextProvider;

  private final Provider<LanDiscovery> discoveryProvider;

  private final Provider<LanRegistry> registryProvider;

  private final Provider<LocalDeviceRepository> localDevicesProvider;

  public LanConnectivityImpl_Factory(Provider<Context> contextProvider,
      Provider<LanDiscovery> discoveryProvider, Provider<LanRegistry> registryProvider,
      Provider<LocalDeviceRepository> localDevicesProvider) {
    this.contextProvider = contextProvider;
    this.discoveryProvider = discoveryProvider;
    this.registryProvider = registryProvider;
    this.localDevicesProvider = localDevicesProvider;
  }

  @Override
  public LanConnectivityImpl get() {
    // Unlike the provides-based factories, this one applies no null check, so whatever the
    // providers return goes straight into the constructor.
    return newInstance(contextProvider.get(), discoveryProvider.get(), registryProvider.get(), localDevicesProvider.get());
  }

  public static LanConnectivityImpl_Factory create(Provider<Context> contextProvider,
      Provider<LanDiscovery> discoveryProvider, Provider<LanRegistry> registryProvider,
      Provider<LocalDeviceRepository> localDevicesProvider) {
    return new LanConnectivityImpl_Factory(contextProvider, discoveryProvider, registryProvider, localDevicesProvider);
  }

  /**
   * Calls the LanConnectivityImpl constructor directly, with the arguments in the same order, for
   * callers that already have all four values.
   */
  public static LanConnectivityImpl newInstance(Context context, LanDiscovery discovery,
      LanRegistry registry, LocalDeviceRepository localDevices) {
    return new LanConnectivityImpl(context, discovery, registry, localDevices);
  }
}

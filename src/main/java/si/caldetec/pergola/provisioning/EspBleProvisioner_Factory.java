/*
 * Supplies EspBleProvisioner objects to Dagger's dependency graph. The four providers are held
 * unchanged from construction, and only get() reads them. It passes the Context, the local device
 * repository, the LAN registry and the LAN connectivity, in that fixed order, to newInstance,
 * which calls the constructor.
 */
package si.caldetec.pergola.provisioning;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import si.caldetec.pergola.domain.repository.LocalDeviceRepository;
import si.caldetec.pergola.domain.transport.LanConnectivity;
import si.caldetec.pergola.transport.lan.LanRegistry;

public final class EspBleProvisioner_Factory implements Factory<EspBleProvisioner> {
  private final Provider<Context> contextProvider;

  private final Provider<LocalDeviceRepository> localDevicesProvider;

  private final Provider<LanRegistry> lanRegistryProvider;

  private final Provider<LanConnectivity> lanConnectivityProvider;

  public EspBleProvisioner_Factory(Provider<Context> contextProvider,
      Provider<LocalDeviceRepository> localDevicesProvider,
      Provider<LanRegistry> lanRegistryProvider,
      Provider<LanConnectivity> lanConnectivityProvider) {
    this.contextProvider = contextProvider;
    this.localDevicesProvider = localDevicesProvider;
    this.lanRegistryProvider = lanRegistryProvider;
    this.lanConnectivityProvider = lanConnectivityProvider;
  }

  @Override
  public EspBleProvisioner get() {
    // Each provider is queried on every call, left to right, and a fresh EspBleProvisioner is
    // built each time. Whether the dependencies themselves are shared depends on how their
    // providers are bound.
    return newInstance(contextProvider.get(), localDevicesProvider.get(), lanRegistryProvider.get(), lanConnectivityProvider.get());
  }

  public static EspBleProvisioner_Factory create(Provider<Context> contextProvider,
      Provider<LocalDeviceRepository> localDevicesProvider,
      Provider<LanRegistry> lanRegistryProvider,
      Provider<LanConnectivity> lanConnectivityProvider) {
    return new EspBleProvisioner_Factory(contextProvider, localDevicesProvider, lanRegistryProvider, lanConnectivityProvider);
  }

  /**
   * Builds an instance directly from arguments that are already resolved, skipping the providers
   * entirely.
   */
  public static EspBleProvisioner newInstance(Context context,
      LocalDeviceRepository localDevices, LanRegistry lanRegistry,
      LanConnectivity lanConnectivity) {
    return new EspBleProvisioner(context, localDevices, lanRegistry, lanConnectivity);
  }
}

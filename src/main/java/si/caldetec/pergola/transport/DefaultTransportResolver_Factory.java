/*
 * Supplies DefaultTransportResolver objects to Dagger's dependency graph. The resolver receives a
 * cloud entity transport, a LAN entity transport, the LAN registry and the settings repository.
 * The four providers are fixed at construction, and get() resolves them in that order before
 * calling newInstance.
 */
package si.caldetec.pergola.transport;

import dagger.internal.Factory;

import javax.inject.Provider;

import si.caldetec.pergola.domain.repository.SettingsRepository;
import si.caldetec.pergola.transport.lan.LanRegistry;

public final class DefaultTransportResolver_Factory implements Factory<DefaultTransportResolver> {
  private final Provider<CloudEntityTransport> cloudTransportProvider;

  private final Provider<LanEntityTransport> lanTransportProvider;

  private final Provider<LanRegistry> registryProvider;

  private final Provider<SettingsRepository> settingsProvider;

  public DefaultTransportResolver_Factory(Provider<CloudEntityTransport> cloudTransportProvider,
      Provider<LanEntityTransport> lanTransportProvider, Provider<LanRegistry> registryProvider,
      Provider<SettingsRepository> settingsProvider) {
    this.cloudTransportProvider = cloudTransportProvider;
    this.lanTransportProvider = lanTransportProvider;
    this.registryProvider = registryProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public DefaultTransportResolver get() {
    // Providers are queried left to right on every call, and a new resolver is constructed each
    // time. If the bindings behind the providers are unscoped, the transports passed in are new as
    // well.
    return newInstance(cloudTransportProvider.get(), lanTransportProvider.get(), registryProvider.get(), settingsProvider.get());
  }

  public static DefaultTransportResolver_Factory create(
      Provider<CloudEntityTransport> cloudTransportProvider,
      Provider<LanEntityTransport> lanTransportProvider, Provider<LanRegistry> registryProvider,
      Provider<SettingsRepository> settingsProvider) {
    return new DefaultTransportResolver_Factory(cloudTransportProvider, lanTransportProvider, registryProvider, settingsProvider);
  }

  /**
   * Direct construction path for callers that already hold the four dependencies.
   */
  public static DefaultTransportResolver newInstance(CloudEntityTransport cloudTransport,
      LanEntityTransport lanTransport, LanRegistry registry, SettingsRepository settings) {
    return new DefaultTransportResolver(cloudTransport, lanTransport, registry, settings);
  }
}

/*
 * Supplies LanEntityTransport objects to Dagger's dependency graph, built from the LAN API, the
 * LAN configuration API, the LAN registry and a LAN cookie jar. The providers are kept from
 * construction and resolved only inside get(), in constructor parameter order, before newInstance
 * invokes the constructor.
 */
package si.caldetec.pergola.transport;

import dagger.internal.Factory;

import javax.inject.Provider;

import si.caldetec.pergola.transport.lan.LanApi;
import si.caldetec.pergola.transport.lan.LanConfigApi;
import si.caldetec.pergola.transport.lan.LanCookieJar;
import si.caldetec.pergola.transport.lan.LanRegistry;

public final class LanEntityTransport_Factory implements Factory<LanEntityTransport> {
  private final Provider<LanApi> lanApiProvider;

  private final Provider<LanConfigApi> lanConfigApiProvider;

  private final Provider<LanRegistry> registryProvider;

  private final Provider<LanCookieJar> cookieJarProvider;

  public LanEntityTransport_Factory(Provider<LanApi> lanApiProvider,
      Provider<LanConfigApi> lanConfigApiProvider, Provider<LanRegistry> registryProvider,
      Provider<LanCookieJar> cookieJarProvider) {
    this.lanApiProvider = lanApiProvider;
    this.lanConfigApiProvider = lanConfigApiProvider;
    this.registryProvider = registryProvider;
    this.cookieJarProvider = cookieJarProvider;
  }

  @Override
  public LanEntityTransport get() {
    // No instance is cached here; each call resolves all four providers and returns a distinct
    // transport.
    return newInstance(lanApiProvider.get(), lanConfigApiProvider.get(), registryProvider.get(), cookieJarProvider.get());
  }

  /**
   * Wraps the providers without resolving them.
   */
  public static LanEntityTransport_Factory create(Provider<LanApi> lanApiProvider,
      Provider<LanConfigApi> lanConfigApiProvider, Provider<LanRegistry> registryProvider,
      Provider<LanCookieJar> cookieJarProvider) {
    return new LanEntityTransport_Factory(lanApiProvider, lanConfigApiProvider, registryProvider, cookieJarProvider);
  }

  /**
   * Bypasses the providers and constructs the transport straight from the supplied arguments.
   */
  public static LanEntityTransport newInstance(LanApi lanApi, LanConfigApi lanConfigApi,
      LanRegistry registry, LanCookieJar cookieJar) {
    return new LanEntityTransport(lanApi, lanConfigApi, registry, cookieJar);
  }
}

/*
 * Makes the OkHttpClient built around a LanCookieJar for the config path. get() takes the jar from
 * its provider and delegates construction to TransportProvides.INSTANCE.provideLanConfigOkHttp. No
 * client is held here, so each get() returns whatever that method builds for the jar the provider
 * hands back at that moment.
 */
package si.caldetec.pergola.transport.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import si.caldetec.pergola.transport.lan.LanCookieJar;

public final class TransportProvides_ProvideLanConfigOkHttpFactory implements Factory<OkHttpClient> {
  private final Provider<LanCookieJar> cookieJarProvider;

  public TransportProvides_ProvideLanConfigOkHttpFactory(
      Provider<LanCookieJar> cookieJarProvider) {
    this.cookieJarProvider = cookieJarProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideLanConfigOkHttp(cookieJarProvider.get());
  }

  public static TransportProvides_ProvideLanConfigOkHttpFactory create(
      Provider<LanCookieJar> cookieJarProvider) {
    return new TransportProvides_ProvideLanConfigOkHttpFactory(cookieJarProvider);
  }

  /**
   * Throws a NullPointerException rather than passing on a null client.
   */
  public static OkHttpClient provideLanConfigOkHttp(LanCookieJar cookieJar) {
    return Preconditions.checkNotNullFromProvides(TransportProvides.INSTANCE.provideLanConfigOkHttp(cookieJar));
  }
}

/*
 * Supplies an OkHttpClient tied to a LanCookieJar: get() pulls the jar from its provider and
 * passes it to TransportProvides.INSTANCE.provideLanOkHttp, whose result must not be null.
 */
package si.caldetec.pergola.transport.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import si.caldetec.pergola.transport.lan.LanCookieJar;

public final class TransportProvides_ProvideLanOkHttpFactory implements Factory<OkHttpClient> {
  private final Provider<LanCookieJar> cookieJarProvider;

  public TransportProvides_ProvideLanOkHttpFactory(Provider<LanCookieJar> cookieJarProvider) {
    this.cookieJarProvider = cookieJarProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideLanOkHttp(cookieJarProvider.get());
  }

  public static TransportProvides_ProvideLanOkHttpFactory create(
      Provider<LanCookieJar> cookieJarProvider) {
    return new TransportProvides_ProvideLanOkHttpFactory(cookieJarProvider);
  }

  /**
   * Static entry for callers that already hold a jar; a null client from the provides method ends
   * in a NullPointerException.
   */
  public static OkHttpClient provideLanOkHttp(LanCookieJar cookieJar) {
    return Preconditions.checkNotNullFromProvides(TransportProvides.INSTANCE.provideLanOkHttp(cookieJar));
  }
}

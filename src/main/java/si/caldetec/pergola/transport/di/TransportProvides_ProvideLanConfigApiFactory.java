/*
 * Produces a LanConfigApi: get() fetches a Retrofit from the provider given at construction and
 * passes it to the static provideLanConfigApi. That method delegates to TransportProvides.INSTANCE
 * and throws a NullPointerException if the result is null.
 */
package si.caldetec.pergola.transport.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

import si.caldetec.pergola.transport.lan.LanConfigApi;

public final class TransportProvides_ProvideLanConfigApiFactory implements Factory<LanConfigApi> {
  private final Provider<Retrofit> retrofitProvider;

  public TransportProvides_ProvideLanConfigApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public LanConfigApi get() {
    return provideLanConfigApi(retrofitProvider.get());
  }

  public static TransportProvides_ProvideLanConfigApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new TransportProvides_ProvideLanConfigApiFactory(retrofitProvider);
  }

  /**
   * Static so that callers already holding a Retrofit can skip the provider; the null check still
   * applies on this path.
   */
  public static LanConfigApi provideLanConfigApi(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(TransportProvides.INSTANCE.provideLanConfigApi(retrofit));
  }
}

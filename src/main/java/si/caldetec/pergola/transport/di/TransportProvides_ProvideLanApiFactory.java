/*
 * Builds a LanApi by pulling a Retrofit from its provider and passing it to
 * TransportProvides.INSTANCE.provideLanApi; a null result is rejected with a NullPointerException
 * instead of being returned.
 */
package si.caldetec.pergola.transport.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

import si.caldetec.pergola.transport.lan.LanApi;

public final class TransportProvides_ProvideLanApiFactory implements Factory<LanApi> {
  private final Provider<Retrofit> retrofitProvider;

  public TransportProvides_ProvideLanApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public LanApi get() {
    // Asks the provider again on every call, since this factory keeps no LanApi of its own.
    return provideLanApi(retrofitProvider.get());
  }

  public static TransportProvides_ProvideLanApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new TransportProvides_ProvideLanApiFactory(retrofitProvider);
  }

  public static LanApi provideLanApi(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(TransportProvides.INSTANCE.provideLanApi(retrofit));
  }
}

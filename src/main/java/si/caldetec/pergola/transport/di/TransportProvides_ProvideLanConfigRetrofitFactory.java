/*
 * Assembles a Retrofit from an OkHttpClient and a kotlinx Json instance through
 * TransportProvides.INSTANCE.provideLanConfigRetrofit. Both come from providers that are stored as
 * given and called only inside get(), so neither dependency is created when this factory is
 * constructed.
 */
package si.caldetec.pergola.transport.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class TransportProvides_ProvideLanConfigRetrofitFactory implements Factory<Retrofit> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<Json> jsonProvider;

  public TransportProvides_ProvideLanConfigRetrofitFactory(Provider<OkHttpClient> clientProvider,
      Provider<Json> jsonProvider) {
    this.clientProvider = clientProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public Retrofit get() {
    // Java evaluates arguments left to right, so the client provider is called before the Json
    // provider, in the parameter order of provideLanConfigRetrofit.
    return provideLanConfigRetrofit(clientProvider.get(), jsonProvider.get());
  }

  public static TransportProvides_ProvideLanConfigRetrofitFactory create(
      Provider<OkHttpClient> clientProvider, Provider<Json> jsonProvider) {
    return new TransportProvides_ProvideLanConfigRetrofitFactory(clientProvider, jsonProvider);
  }

  public static Retrofit provideLanConfigRetrofit(OkHttpClient client, Json json) {
    return Preconditions.checkNotNullFromProvides(TransportProvides.INSTANCE.provideLanConfigRetrofit(client, json));
  }
}

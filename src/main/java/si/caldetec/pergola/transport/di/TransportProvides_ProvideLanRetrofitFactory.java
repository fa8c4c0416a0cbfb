/*
 * Creates a Retrofit by combining an OkHttpClient and a Json instance, each obtained from its
 * provider on every get(), and passing both to TransportProvides.INSTANCE.provideLanRetrofit.
 */
package si.caldetec.pergola.transport.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class TransportProvides_ProvideLanRetrofitFactory implements Factory<Retrofit> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<Json> jsonProvider;

  public TransportProvides_ProvideLanRetrofitFactory(Provider<OkHttpClient> clientProvider,
      Provider<Json> jsonProvider) {
    this.clientProvider = clientProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public Retrofit get() {
    // Nothing is cached, so two get() calls run provideLanRetrofit twice; any sharing must come
    // from the providers passed in.
    return provideLanRetrofit(clientProvider.get(), jsonProvider.get());
  }

  public static TransportProvides_ProvideLanRetrofitFactory create(
      Provider<OkHttpClient> clientProvider, Provider<Json> jsonProvider) {
    return new TransportProvides_ProvideLanRetrofitFactory(clientProvider, jsonProvider);
  }

  /**
   * A null from the provides method raises a NullPointerException here.
   */
  public static Retrofit provideLanRetrofit(OkHttpClient client, Json json) {
    return Preconditions.checkNotNullFromProvides(TransportProvides.INSTANCE.provideLanRetrofit(client, json));
  }
}

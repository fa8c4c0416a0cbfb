/*
 * Exposes NetworkModule's provideAuthApi as a Dagger Factory for AuthApi. get() resolves an
 * OkHttpClient and a Json instance from its providers. It passes both to the static
 * provideAuthApi, which delegates to the NetworkModule singleton.
 */
package si.caldetec.pergola.network.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

import si.caldetec.pergola.network.AuthApi;

public final class NetworkModule_ProvideAuthApiFactory implements Factory<AuthApi> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<Json> jsonProvider;

  public NetworkModule_ProvideAuthApiFactory(Provider<OkHttpClient> clientProvider,
      Provider<Json> jsonProvider) {
    this.clientProvider = clientProvider;
    this.jsonProvider = jsonProvider;
  }

  @Override
  public AuthApi get() {
    return provideAuthApi(clientProvider.get(), jsonProvider.get());
  }

  public static NetworkModule_ProvideAuthApiFactory create(Provider<OkHttpClient> clientProvider,
      Provider<Json> jsonProvider) {
    return new NetworkModule_ProvideAuthApiFactory(clientProvider, jsonProvider);
  }

  public static AuthApi provideAuthApi(OkHttpClient client, Json json) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null.
    // This stops a null AuthApi from being handed to any injection site.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideAuthApi(client, json));
  }
}

/*
 * Builds CloudStreamClient instances for Dagger from an OkHttpClient, an ApiConfig and a
 * TokenProvider. get() resolves the three providers in that order and passes them to newInstance,
 * which calls the constructor. create only stores the providers, so nothing is resolved until
 * get() runs.
 */
package si.caldetec.pergola.network.realtime;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import si.caldetec.pergola.domain.repository.TokenProvider;
import si.caldetec.pergola.network.ApiConfig;

public final class CloudStreamClient_Factory implements Factory<CloudStreamClient> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<ApiConfig> apiConfigProvider;

  /**
   * This field is a Provider of TokenProvider despite its name. get() resolves it once for each
   * CloudStreamClient built.
   */
  private final Provider<TokenProvider> tokenProvider;

  public CloudStreamClient_Factory(Provider<OkHttpClient> okHttpClientProvider,
      Provider<ApiConfig> apiConfigProvider, Provider<TokenProvider> tokenProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.apiConfigProvider = apiConfigProvider;
    this.tokenProvider = tokenProvider;
  }

  @Override
  public CloudStreamClient get() {
    return newInstance(okHttpClientProvider.get(), apiConfigProvider.get(), tokenProvider.get());
  }

  public static CloudStreamClient_Factory create(Provider<OkHttpClient> okHttpClientProvider,
      Provider<ApiConfig> apiConfigProvider, Provider<TokenProvider> tokenProvider) {
    return new CloudStreamClient_Factory(okHttpClientProvider, apiConfigProvider, tokenProvider);
  }

  public static CloudStreamClient newInstance(OkHttpClient okHttpClient, ApiConfig apiConfig,
      TokenProvider tokenProvider) {
    return new CloudStreamClient(okHttpClient, apiConfig, tokenProvider);
  }
}

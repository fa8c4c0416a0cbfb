/*
 * Builds HostSelectionInterceptor instances for Dagger from an ApiConfig. get() resolves the
 * ApiConfig provider and passes the result to newInstance, which calls the interceptor's
 * constructor. Both OkHttpClient factories in the network module take providers of this
 * interceptor type.
 */
package si.caldetec.pergola.network.interceptor;

import dagger.internal.Factory;

import javax.inject.Provider;

import si.caldetec.pergola.network.ApiConfig;

public final class HostSelectionInterceptor_Factory implements Factory<HostSelectionInterceptor> {
  private final Provider<ApiConfig> apiConfigProvider;

  public HostSelectionInterceptor_Factory(Provider<ApiConfig> apiConfigProvider) {
    this.apiConfigProvider = apiConfigProvider;
  }

  @Override
  public HostSelectionInterceptor get() {
    return newInstance(apiConfigProvider.get());
  }

  public static HostSelectionInterceptor_Factory create(Provider<ApiConfig> apiConfigProvider) {
    return new HostSelectionInterceptor_Factory(apiConfigProvider);
  }

  public static HostSelectionInterceptor newInstance(ApiConfig apiConfig) {
    return new HostSelectionInterceptor(apiConfig);
  }
}

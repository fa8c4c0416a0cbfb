/*
 * Exposes NetworkModule's provideAuthOkHttp as a Dagger Factory for an OkHttpClient built from an
 * Android Context and a HostSelectionInterceptor. get() resolves both providers and routes them
 * through the static method to the NetworkModule singleton. Unlike the five-argument provideOkHttp
 * factory, it is given no AuthInterceptor, MutationHeaderInterceptor or TokenAuthenticator.
 */
package si.caldetec.pergola.network.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import si.caldetec.pergola.network.interceptor.HostSelectionInterceptor;

public final class NetworkModule_ProvideAuthOkHttpFactory implements Factory<OkHttpClient> {
  private final Provider<Context> contextProvider;

  private final Provider<HostSelectionInterceptor> hostSelectionInterceptorProvider;

  public NetworkModule_ProvideAuthOkHttpFactory(Provider<Context> contextProvider,
      Provider<HostSelectionInterceptor> hostSelectionInterceptorProvider) {
    this.contextProvider = contextProvider;
    this.hostSelectionInterceptorProvider = hostSelectionInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideAuthOkHttp(contextProvider.get(), hostSelectionInterceptorProvider.get());
  }

  public static NetworkModule_ProvideAuthOkHttpFactory create(Provider<Context> contextProvider,
      Provider<HostSelectionInterceptor> hostSelectionInterceptorProvider) {
    return new NetworkModule_ProvideAuthOkHttpFactory(contextProvider, hostSelectionInterceptorProvider);
  }

  public static OkHttpClient provideAuthOkHttp(Context context,
      HostSelectionInterceptor hostSelectionInterceptor) {
    // If the module method returns null, checkNotNullFromProvides fails here with a
    // NullPointerException rather than injecting a null client.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideAuthOkHttp(context, hostSelectionInterceptor));
  }
}

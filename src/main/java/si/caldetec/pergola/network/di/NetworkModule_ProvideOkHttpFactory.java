/*
 * Exposes NetworkModule's provideOkHttp as a Dagger Factory for an OkHttpClient assembled from
 * five dependencies: a Context, AuthInterceptor, HostSelectionInterceptor,
 * MutationHeaderInterceptor and TokenAuthenticator. get() resolves them and passes them in that
 * order to the static provideOkHttp, which delegates to the NetworkModule singleton. create and
 * the constructor only store the providers, so nothing is built until get() runs.
 */
package si.caldetec.pergola.network.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import si.caldetec.pergola.network.interceptor.AuthInterceptor;
import si.caldetec.pergola.network.interceptor.HostSelectionInterceptor;
import si.caldetec.pergola.network.interceptor.MutationHeaderInterceptor;
import si.caldetec.pergola.network.interceptor.TokenAuthenticator;

public final class NetworkModule_ProvideOkHttpFactory implements Factory<OkHttpClient> {
  private final Provider<Context> contextProvider;

  /**
   * Each field holds a Provider rather than an instance. Building the dependency is therefore put
   * off until get(), and for an unscoped binding it is repeated on every call.
   */
  private final Provider<AuthInterceptor> authInterceptorProvider;

  private final Provider<HostSelectionInterceptor> hostSelectionInterceptorProvider;

  private final Provider<MutationHeaderInterceptor> mutationHeaderInterceptorProvider;

  private final Provider<TokenAuthenticator> tokenAuthenticatorProvider;

  public NetworkModule_ProvideOkHttpFactory(Provider<Context> contextProvider,
      Provider<AuthInterceptor> authInterceptorProvider,
      Provider<HostSelectionInterceptor> hostSelectionInterceptorProvider,
      Provider<MutationHeaderInterceptor> mutationHeaderInterceptorProvider,
      Provider<TokenAuthenticator> tokenAuthenticatorProvider) {
    this.contextProvider = contextProvider;
    this.authInterceptorProvider = authInterceptorProvider;
    this.hostSelectionInterceptorProvider = hostSelectionInterceptorProvider;
    this.mutationHeaderInterceptorProvider = mutationHeaderInterceptorProvider;
    this.tokenAuthenticatorProvider = tokenAuthenticatorProvider;
  }

  @Override
  public OkHttpClient get() {
    // The providers are resolved left to right on every call, so each request for a client can
    // create fresh unscoped interceptors and a fresh authenticator.
    return provideOkHttp(contextProvider.get(), authInterceptorProvider.get(), hostSelectionInterceptorProvider.get(), mutationHeaderInterceptorProvider.get(), tokenAuthenticatorProvider.get());
  }

  public static NetworkModule_ProvideOkHttpFactory create(Provider<Context> contextProvider,
      Provider<AuthInterceptor> authInterceptorProvider,
      Provider<HostSelectionInterceptor> hostSelectionInterceptorProvider,
      Provider<MutationHeaderInterceptor> mutationHeaderInterceptorProvider,
      Provider<TokenAuthenticator> tokenAuthenticatorProvider) {
    return new NetworkModule_ProvideOkHttpFactory(contextProvider, authInterceptorProvider, hostSelectionInterceptorProvider, mutationHeaderInterceptorProvider, tokenAuthenticatorProvider);
  }

  public static OkHttpClient provideOkHttp(Context context, AuthInterceptor authInterceptor,
      HostSelectionInterceptor hostSelectionInterceptor,
      MutationHeaderInterceptor mutationHeaderInterceptor,
      TokenAuthenticator tokenAuthenticator) {
    // The argument order matches the module method's parameters. A null client from the module
    // fails here with a NullPointerException instead of reaching injection sites.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOkHttp(context, authInterceptor, hostSelectionInterceptor, mutationHeaderInterceptor, tokenAuthenticator));
  }
}

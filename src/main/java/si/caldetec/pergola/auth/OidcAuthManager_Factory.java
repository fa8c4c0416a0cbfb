/*
 * Builds OidcAuthManager from a Context and a TokenStore. get() resolves the Context provider
 * before the TokenStore provider and passes both to newInstance. newInstance itself uses no
 * providers and can be called with ready values.
 */
package si.caldetec.pergola.auth;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OidcAuthManager_Factory implements Factory<OidcAuthManager> {
  private final Provider<Context> contextProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  public OidcAuthManager_Factory(Provider<Context> contextProvider,
      Provider<TokenStore> tokenStoreProvider) {
    this.contextProvider = contextProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public OidcAuthManager get() {
    // Every call yields a new OidcAuthManager, because nothing is cached in this factory.
    return newInstance(contextProvider.get(), tokenStoreProvider.get());
  }

  public static OidcAuthManager_Factory create(Provider<Context> contextProvider,
      Provider<TokenStore> tokenStoreProvider) {
    return new OidcAuthManager_Factory(contextProvider, tokenStoreProvider);
  }

  public static OidcAuthManager newInstance(Context context, TokenStore tokenStore) {
    return new OidcAuthManager(context, tokenStore);
  }
}

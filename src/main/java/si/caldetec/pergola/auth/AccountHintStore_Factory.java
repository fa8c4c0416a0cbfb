/*
 * Supplies AccountHintStore objects to Dagger. The factory keeps a Context provider, and each
 * get() asks it for a Context and passes that to newInstance, which calls the constructor
 * directly.
 */
package si.caldetec.pergola.auth;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AccountHintStore_Factory implements Factory<AccountHintStore> {
  private final Provider<Context> contextProvider;

  public AccountHintStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AccountHintStore get() {
    return newInstance(contextProvider.get());
  }

  public static AccountHintStore_Factory create(Provider<Context> contextProvider) {
    return new AccountHintStore_Factory(contextProvider);
  }

  /**
   * Builds the store without going through a provider, for callers that already hold a Context.
   */
  public static AccountHintStore newInstance(Context context) {
    return new AccountHintStore(context);
  }
}

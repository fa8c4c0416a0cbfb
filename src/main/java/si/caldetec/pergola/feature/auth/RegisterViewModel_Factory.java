/*
 * Supplies RegisterViewModel objects built from a Context and a CloudAuthManager, both taken from
 * providers stored by the factory. Each get resolves the providers afresh and delegates to
 * newInstance, which runs the constructor.
 */
package si.caldetec.pergola.feature.auth;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import si.caldetec.pergola.auth.CloudAuthManager;

public final class RegisterViewModel_Factory implements Factory<RegisterViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<CloudAuthManager> cloudAuthProvider;

  public RegisterViewModel_Factory(Provider<Context> contextProvider,
      Provider<CloudAuthManager> cloudAuthProvider) {
    this.contextProvider = contextProvider;
    this.cloudAuthProvider = cloudAuthProvider;
  }

  @Override
  public RegisterViewModel get() {
    // Order follows the constructor: context first, then the auth manager.
    return newInstance(contextProvider.get(), cloudAuthProvider.get());
  }

  public static RegisterViewModel_Factory create(Provider<Context> contextProvider,
      Provider<CloudAuthManager> cloudAuthProvider) {
    // Equivalent to the public constructor; offered as a static entry point.
    return new RegisterViewModel_Factory(contextProvider, cloudAuthProvider);
  }

  public static RegisterViewModel newInstance(Context context, CloudAuthManager cloudAuth) {
    return new RegisterViewModel(context, cloudAuth);
  }
}

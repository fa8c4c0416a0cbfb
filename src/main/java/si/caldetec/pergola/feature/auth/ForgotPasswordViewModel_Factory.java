/*
 * Supplies ForgotPasswordViewModel objects built from an Android Context and a CloudAuthManager.
 * Both come from providers kept by the factory and are requested again on every get, then passed
 * to newInstance, which calls the constructor.
 */
package si.caldetec.pergola.feature.auth;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import si.caldetec.pergola.auth.CloudAuthManager;

public final class ForgotPasswordViewModel_Factory implements Factory<ForgotPasswordViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<CloudAuthManager> cloudAuthProvider;

  public ForgotPasswordViewModel_Factory(Provider<Context> contextProvider,
      Provider<CloudAuthManager> cloudAuthProvider) {
    this.contextProvider = contextProvider;
    this.cloudAuthProvider = cloudAuthProvider;
  }

  @Override
  public ForgotPasswordViewModel get() {
    // Context is resolved before the auth manager, matching the constructor's parameter order.
    return newInstance(contextProvider.get(), cloudAuthProvider.get());
  }

  public static ForgotPasswordViewModel_Factory create(Provider<Context> contextProvider,
      Provider<CloudAuthManager> cloudAuthProvider) {
    return new ForgotPasswordViewModel_Factory(contextProvider, cloudAuthProvider);
  }

  /**
   * Usable without providers when both dependencies are already at hand.
   */
  public static ForgotPasswordViewModel newInstance(Context context, CloudAuthManager cloudAuth) {
    return new ForgotPasswordViewModel(context, cloudAuth);
  }
}

/*
 * Supplies CloudTokenStore instances. get() asks the stored Context provider for a Context at call
 * time and forwards it to newInstance, which calls the constructor; create() is a static shortcut
 * for the factory constructor.
 */
package si.caldetec.pergola.auth;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CloudTokenStore_Factory implements Factory<CloudTokenStore> {
  private final Provider<Context> contextProvider;

  public CloudTokenStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CloudTokenStore get() {
    return newInstance(contextProvider.get());
  }

  public static CloudTokenStore_Factory create(Provider<Context> contextProvider) {
    return new CloudTokenStore_Factory(contextProvider);
  }

  public static CloudTokenStore newInstance(Context context) {
    return new CloudTokenStore(context);
  }
}

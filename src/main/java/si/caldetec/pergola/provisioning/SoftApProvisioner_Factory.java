/*
 * Supplies SoftApProvisioner objects to Dagger's dependency graph, each built from an Android
 * Context that the injected provider yields when get() runs.
 */
package si.caldetec.pergola.provisioning;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SoftApProvisioner_Factory implements Factory<SoftApProvisioner> {
  private final Provider<Context> contextProvider;

  public SoftApProvisioner_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SoftApProvisioner get() {
    // A new SoftApProvisioner is constructed on every call; this factory caches nothing.
    return newInstance(contextProvider.get());
  }

  public static SoftApProvisioner_Factory create(Provider<Context> contextProvider) {
    return new SoftApProvisioner_Factory(contextProvider);
  }

  public static SoftApProvisioner newInstance(Context context) {
    return new SoftApProvisioner(context);
  }
}

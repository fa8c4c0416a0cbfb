/*
 * Supplies BleProvisioner objects to Dagger's dependency graph, each built from an Android Context
 * that the injected provider yields when get() runs.
 */
package si.caldetec.pergola.provisioning;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BleProvisioner_Factory implements Factory<BleProvisioner> {
  private final Provider<Context> contextProvider;

  public BleProvisioner_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BleProvisioner get() {
    // The Context is resolved anew on every call, so each get() constructs a separate
    // BleProvisioner.
    return newInstance(contextProvider.get());
  }

  public static BleProvisioner_Factory create(Provider<Context> contextProvider) {
    return new BleProvisioner_Factory(contextProvider);
  }

  public static BleProvisioner newInstance(Context context) {
    return new BleProvisioner(context);
  }
}

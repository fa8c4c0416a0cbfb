/*
 * Each get() builds a new LanRegistry with its no-argument constructor, while create() returns a
 * single shared factory.
 */
package si.caldetec.pergola.transport.lan;

import dagger.internal.Factory;

public final class LanRegistry_Factory implements Factory<LanRegistry> {
  @Override
  public LanRegistry get() {
    return newInstance();
  }

  public static LanRegistry_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static LanRegistry newInstance() {
    return new LanRegistry();
  }

  /**
   * Built once by class loading, when create() first runs.
   */
  private static final class InstanceHolder {
    private static final LanRegistry_Factory INSTANCE = new LanRegistry_Factory();
  }
}

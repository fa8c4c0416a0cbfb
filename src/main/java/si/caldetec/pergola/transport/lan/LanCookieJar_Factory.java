/*
 * Each get() constructs a new LanCookieJar, while create() returns one shared factory.
 */
package si.caldetec.pergola.transport.lan;

import dagger.internal.Factory;

public final class LanCookieJar_Factory implements Factory<LanCookieJar> {
  @Override
  public LanCookieJar get() {
    return newInstance();
  }

  public static LanCookieJar_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static LanCookieJar newInstance() {
    return new LanCookieJar();
  }

  /**
   * Class loading builds the shared factory once, on the first call to create().
   */
  private static final class InstanceHolder {
    private static final LanCookieJar_Factory INSTANCE = new LanCookieJar_Factory();
  }
}

/*
 * Supplies dependency-free QrPayloadParser objects through one shared factory instance.
 */
package si.caldetec.pergola.provisioning;

import dagger.internal.Factory;

public final class QrPayloadParser_Factory implements Factory<QrPayloadParser> {
  @Override
  public QrPayloadParser get() {
    return newInstance();
  }

  public static QrPayloadParser_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static QrPayloadParser newInstance() {
    return new QrPayloadParser();
  }

  /**
   * JVM class initialization creates the shared factory once, on the first create() call.
   */
  private static final class InstanceHolder {
    private static final QrPayloadParser_Factory INSTANCE = new QrPayloadParser_Factory();
  }
}

package si.caldetec.pergola.transport;

public final class R {
  private R() {
  }
}

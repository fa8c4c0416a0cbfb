package si.caldetec.pergola.network;

public final class R {
  private R() {
  }
}

package si.caldetec.pergola.data;

public final class R {
  private R() {
  }
}

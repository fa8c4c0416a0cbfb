package si.caldetec.pergola.auth;

public final class R {
  private R() {
  }
}

package si.caldetec.pergola.provisioning;

public final class R {
  private R() {
  }
}

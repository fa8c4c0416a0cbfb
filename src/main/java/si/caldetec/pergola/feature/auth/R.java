package si.caldetec.pergola.feature.auth;

public final class R {
    private R() {}
}

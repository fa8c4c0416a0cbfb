package si.caldetec.pergola.feature.settings;

public final class R {
    private R() {}
}

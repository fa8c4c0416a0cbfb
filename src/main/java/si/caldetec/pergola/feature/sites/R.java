package si.caldetec.pergola.feature.sites;

public final class R {
    private R() {}
}

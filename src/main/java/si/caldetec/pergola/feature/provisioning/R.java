package si.caldetec.pergola.feature.provisioning;

public final class R {
    private R() {}
}

package si.caldetec.pergola;

/** Hilt's member injector for the application, implemented by the singleton component. */
public interface PergolaApplication_GeneratedInjector {
  void injectPergolaApplication(PergolaApplication pergolaApplication);
}

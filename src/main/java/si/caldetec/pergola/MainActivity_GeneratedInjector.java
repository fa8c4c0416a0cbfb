package si.caldetec.pergola;

/** Hilt's member injector for MainActivity, implemented by the activity component. */
public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}

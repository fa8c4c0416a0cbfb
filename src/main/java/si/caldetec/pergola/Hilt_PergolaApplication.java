/*
 * Builds the app's singleton component on first request and injects PergolaApplication from it.
 * onCreate injects before calling super.onCreate. A subclass that calls super first therefore
 * finds its fields set when its own code runs.
 */
package si.caldetec.pergola;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Hilt's base for PergolaApplication: builds the singleton component on first use and injects the application
 * in onCreate.
 */
public abstract class Hilt_PergolaApplication extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      // Run by the manager on first use; ApplicationContextModule makes this application the
      // context that the graph provides.
      return DaggerPergolaApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_PergolaApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    // The flag keeps injection to a single run if this method is called again.
    if (!injected) {
      injected = true;
      ((PergolaApplication_GeneratedInjector) generatedComponent())
          .injectPergolaApplication(UnsafeCasts.<PergolaApplication>unsafeCast(this));
    }
  }
}

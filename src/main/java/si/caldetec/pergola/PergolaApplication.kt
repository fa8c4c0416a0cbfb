package si.caldetec.pergola

import android.app.Application
import android.content.Context

import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class PergolaApplication : Hilt_PergolaApplication() {

    // Wrap the base context so the Application's own resources resolve against the app locale
    // rather than the device locale.
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLocale.wrap(base))
    }
}

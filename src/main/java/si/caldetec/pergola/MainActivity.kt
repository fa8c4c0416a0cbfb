package si.caldetec.pergola

import android.content.Context
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

import dagger.hilt.android.AndroidEntryPoint

import si.caldetec.pergola.designsystem.theme.PergolaTheme
import si.caldetec.pergola.navigation.PergolaApp

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    // Pin the locale before any resources are resolved — see AppLocale.
    override fun attachBaseContext(newBase: Context) {
        // Resources resolve from the base context, so the locale must be applied here; onCreate is
        // too late.
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Install the splash BEFORE super.onCreate so it draws over the app immediately.
        installSplashScreen()
        // Edge-to-edge is enabled before super.onCreate so the window is configured before content
        // is set.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            PergolaTheme {
                PergolaApp()
            }
        }
    }
}

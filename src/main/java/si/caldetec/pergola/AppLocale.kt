package si.caldetec.pergola

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

/**
 * Single source of truth for the app locale.
 *
 * `Locale("sl")` is the ISO 639-1 code for Slovene (NOT `sk` — that is Slovak).
 */
object AppLocale {

    val LOCALE: Locale = Locale("sl")

    /**
     * Returns a context whose resources resolve against [LOCALE]. Apply from both [attachBaseContext]
     * implementations so the locale is in effect before the first layout inflates.
     */
    fun wrap(base: Context): Context {
        // Sets the process-wide default, so Locale-sensitive formatting outside resources also
        // follows Slovene.
        Locale.setDefault(LOCALE)
        // Copies the configuration so the base context's own configuration stays untouched.
        val config = Configuration(base.resources.configuration)
        config.setLocale(LOCALE)
        return base.createConfigurationContext(config)
    }
}

/*
 * Persists app settings and per-key position-slider flags in one Preferences DataStore file,
 * accessed through a singleton. Reads are flows that re-map the whole preferences snapshot on
 * every change, filling absent values from a default AppSettings. Writes are suspend edits that
 * each change one key, after which both flows emit the updated state. Slider flags share the file
 * with the settings and are told apart by a name prefix.
 */
package si.caldetec.pergola.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import si.caldetec.pergola.domain.model.OperatingMode
import si.caldetec.pergola.domain.repository.AppSettings
import si.caldetec.pergola.domain.repository.SettingsRepository

/** Settings live in their own file, apart from the local-device registry. */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "pergola_settings")

@Singleton
class SettingsRepositoryImpl @Inject constructor(
    @ApplicationContext private val context: Context,
) : SettingsRepository {

    // These key names are what is stored on disk, so renaming one orphans saved values and reads
    // fall back to defaults.
    private object Keys {
        val DEFAULT_MODE = stringPreferencesKey("default_mode")
        val PREFER_LOCAL = booleanPreferencesKey("prefer_local")
        val SHOW_BADGE = booleanPreferencesKey("show_transport_badge")
    }

    // One instance supplies the fallback for every key that has never been written.
    private val defaults = AppSettings()

    // Unknown or outdated mode names fall back to the default mode.
    override val settings: Flow<AppSettings> = context.dataStore.data.map { prefs ->
        val mode = prefs[Keys.DEFAULT_MODE]?.let { runCatching { OperatingMode.valueOf(it) }.getOrNull() }
            ?: defaults.defaultMode
        AppSettings(
            defaultMode = mode,
            preferLocal = prefs[Keys.PREFER_LOCAL] ?: defaults.preferLocal,
            showTransportBadge = prefs[Keys.SHOW_BADGE] ?: defaults.showTransportBadge,
        )
    }

    override suspend fun setDefaultMode(mode: OperatingMode) {
        // Stores the enum constant's name, which the settings flow parses back with valueOf.
        context.dataStore.edit { it[Keys.DEFAULT_MODE] = mode.name }
    }

    override suspend fun setPreferLocal(enabled: Boolean) {
        context.dataStore.edit { it[Keys.PREFER_LOCAL] = enabled }
    }

    override suspend fun setShowTransportBadge(show: Boolean) {
        context.dataStore.edit { it[Keys.SHOW_BADGE] = show }
    }

    // --- position sliders ---

    private companion object {
        /**
         * Slider entries are matched by this prefix, so no fixed key should start with it.
         */
        const val POS_SLIDER_PREFIX = "pos_slider:"
    }

    // A key counts only if it has the prefix and is true, so a stored "pos_slider:east" = true
    // yields "east".
    override val positionSliderKeys: Flow<Set<String>> =
        context.dataStore.data.map { prefs ->
            prefs.asMap()
                .filter { (k, v) -> k.name.startsWith(POS_SLIDER_PREFIX) && v == true }
                .keys.map { it.name.removePrefix(POS_SLIDER_PREFIX) }
                .toSet()
        }

    override suspend fun setPositionSlider(key: String, enabled: Boolean) {
        val pref = booleanPreferencesKey("$POS_SLIDER_PREFIX$key")
        // Disabling removes the key instead of storing false, so stored entries exist only for
        // enabled sliders.
        context.dataStore.edit { if (enabled) it[pref] = true else it.remove(pref) }
    }
}

package si.caldetec.pergola.domain.repository

import kotlinx.coroutines.flow.Flow
import si.caldetec.pergola.domain.model.OperatingMode

/**
 * App settings: reads come back as flows, and each suspend setter changes one setting.
 */
interface SettingsRepository {
    /** Persisted settings. */
    val settings: Flow<AppSettings>

    /** Default operating mode. */
    suspend fun setDefaultMode(mode: OperatingMode)

    /** Toggle whether [key] gets the position slider. */
    suspend fun setPositionSlider(key: String, enabled: Boolean)

    /** Global transport preference: prefer the local path. */
    suspend fun setPreferLocal(enabled: Boolean)

    /** Show the per-tile transport badge. */
    suspend fun setShowTransportBadge(show: Boolean)

    /** Keys that [setPositionSlider] has turned on. */
    val positionSliderKeys: Flow<Set<String>>
}

package si.caldetec.pergola.network

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import si.caldetec.pergola.domain.model.CloudEndpoint
import si.caldetec.pergola.domain.repository.AppSettings
import si.caldetec.pergola.domain.repository.SettingsRepository

/** Provides the cloud API base URL from the settings, cached for synchronous reads. */
@Singleton
class ApiConfig @Inject constructor(
    private val settings: SettingsRepository,
) {
    /**
     * Written by the collector on Dispatchers.Default and read from any thread through baseUrl(),
     * so the write must be visible without locking.
     */
    @Volatile
    private var cached: String = AppSettings().cloudApiBaseUrl

    /**
     * SupervisorJob keeps a failed child from cancelling the scope; nothing cancels the scope, so
     * it lives as long as the singleton.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        scope.launch {
            settings.settings
                .map { it.cloudApiBaseUrl }
                .distinctUntilChanged()
                .collect { cached = it }
        }
    }

    /** Reads the current base URL from the settings and updates [cached]. */
    suspend fun baseUrlFresh(): String = settings.settings.first().cloudApiBaseUrl.also { cached = it }

    /**
     * Non-suspending. Returns the settings' default until the first settings emission arrives.
     */
    fun baseUrl(): String = cached

    companion object {
        const val DEFAULT_BASE_URL = CloudEndpoint.API_BASE_URL + "/"
    }
}

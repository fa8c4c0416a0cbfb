/*
 * Backs the settings screen by exposing stored app settings and the signed-in account email as
 * state flows, plus a connectivity state for one controller. At construction it starts LAN
 * connectivity. It then picks the first controller from the union of saved and discovered devices,
 * keeps that id, and a loop probes it every five seconds to update online status and info. Wi-Fi
 * change and reprovision actions read the same id and report progress through busy flags and a
 * status message. Setting changes and sign-out run as coroutines in the view-model scope, and
 * callers are not told when they finish.
 */
package si.caldetec.pergola.feature.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.domain.model.OperatingMode
import si.caldetec.pergola.domain.repository.AppSettings
import si.caldetec.pergola.domain.repository.AuthRepository
import si.caldetec.pergola.domain.repository.AuthState
import si.caldetec.pergola.domain.repository.EntityRepository
import si.caldetec.pergola.domain.repository.LocalDeviceRepository
import si.caldetec.pergola.domain.repository.SettingsRepository
import si.caldetec.pergola.domain.transport.LanConnectivity
import si.caldetec.pergola.domain.transport.unionControllers
import si.caldetec.pergola.domain.util.DataResult

@HiltViewModel
class SettingsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val settingsRepository: SettingsRepository,
    private val authRepository: AuthRepository,
    private val localDevices: LocalDeviceRepository,
    private val entityRepository: EntityRepository,
    private val lanConnectivity: LanConnectivity,
) : ViewModel() {

    /**
     * Holds a default AppSettings until the repository emits. Upstream collection stops 5 s after
     * the last subscriber leaves, so a quick resubscribe, such as during rotation, keeps the same
     * collection.
     */
    val settings: StateFlow<AppSettings> = settingsRepository.settings.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        AppSettings(),
    )

    /**
     * Null means not signed in. A signed-in profile without an email maps to an empty string, so
     * the two cases stay distinct. The initial value applies the same mapping to currentProfile,
     * so a signed-in user does not first see null.
     */
    val accountEmail: StateFlow<String?> =
        authRepository.authState
            .map { (it as? AuthState.SignedIn)?.profile?.let { p -> p.email ?: "" } }
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5_000),
                authRepository.currentProfile()?.let { p -> p.email ?: "" },
            )

    private val _connectivity = MutableStateFlow(ConnectivityUiState())
    val connectivity: StateFlow<ConnectivityUiState> = _connectivity.asStateFlow()

    @Volatile
    private var primaryId: String? = null

    init {
        lanConnectivity.start()

        // Resolve the primary controller (first configured/discovered one).
        viewModelScope.launch {
            // Emits once both sources have emitted, then again on each change of either. If the
            // union is empty, the id becomes null and hasController turns false.
            combine(localDevices.devices, lanConnectivity.discovered) { saved, discovered ->
                unionControllers(saved, discovered).firstOrNull()?.id
            }.collect { id ->
                primaryId = id
                _connectivity.update { it.copy(hasController = id != null, controllerId = id) }
            }
        }

        // Periodically probe the primary controller.
        viewModelScope.launch {
            while (isActive) {
                // Snapshots the id so a change during the probe does not affect this iteration.
                val id = primaryId
                if (id == null) {
                    _connectivity.update { it.copy(checking = false) }
                } else {
                    // On failure only online flips to false, and info keeps the last successful
                    // value.
                    when (val r = entityRepository.controllerInfo(id)) {
                        is DataResult.Success ->
                            _connectivity.update { it.copy(checking = false, online = true, info = r.data) }
                        is DataResult.Failure ->
                            _connectivity.update { it.copy(checking = false, online = false) }
                    }
                }
                // The wait follows each probe, so the period is the probe time plus 5000 ms. The
                // loop ends when the scope is cancelled.
                delay(CONNECTIVITY_POLL_MS)
            }
        }
    }

    /**
     * Each setter launches the write and returns immediately without waiting for it.
     */
    fun setDefaultMode(mode: OperatingMode) = launch { settingsRepository.setDefaultMode(mode) }
    fun setPreferLocal(enabled: Boolean) = launch { settingsRepository.setPreferLocal(enabled) }
    fun setShowBadge(show: Boolean) = launch { settingsRepository.setShowTransportBadge(show) }

    /** Sends new Wi-Fi credentials to the primary controller. */
    fun changeWifi(ssid: String, password: String) {
        // With no controller resolved, the call does nothing and sets no message.
        val id = primaryId ?: return
        // A blank SSID such as "  " only sets a prompt message and never sets reconnecting.
        if (ssid.isBlank()) {
            _connectivity.update { it.copy(statusMessage = context.getString(R.string.wifi_enter_name)) }
            return
        }
        _connectivity.update {
            it.copy(reconnecting = true, statusMessage = context.getString(R.string.status_reconnecting))
        }
        viewModelScope.launch {
            val r = entityRepository.changeWifi(id, ssid, password)
            val msg = if (r is DataResult.Success) context.getString(R.string.wifi_change_sent, ssid)
            else context.getString(R.string.wifi_change_failed)
            _connectivity.update { it.copy(reconnecting = false, statusMessage = msg) }
        }
    }

    /** Asks the primary controller to reprovision. */
    fun reprovision() {
        val id = primaryId ?: return
        _connectivity.update { it.copy(reprovisioning = true, statusMessage = null) }
        viewModelScope.launch {
            val r = entityRepository.reprovision(id)
            val msg = if (r is DataResult.Success) context.getString(R.string.reprovision_sent)
            else context.getString(R.string.reprovision_failed)
            // Online is set to false whatever the result, and the next probe sets it again.
            _connectivity.update { it.copy(reprovisioning = false, online = false, statusMessage = msg) }
        }
    }

    /**
     * onDone runs only after signOut returns. If signOut throws, onDone is not called.
     */
    fun signOut(onDone: () -> Unit) = launch {
        authRepository.signOut()
        onDone()
    }

    /**
     * Wraps viewModelScope.launch for one-line actions, and the resulting Job is discarded.
     */
    private fun launch(block: suspend () -> Unit) {
        viewModelScope.launch { block() }
    }

    private companion object {
        const val CONNECTIVITY_POLL_MS = 5_000L
    }
}

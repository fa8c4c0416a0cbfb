/*
 * Drives a settings screen that edits one controller's MQTT broker config. Controllers come from
 * combining stored devices with LAN-discovered ones, and the chosen one is loaded into a single UI
 * state flow. Selecting, retrying, the controller list changing and a successful save all reach
 * load, which refills the form and resets the baseline fields. Every field edit goes through edit,
 * which compares the form with those baselines to decide whether Save is enabled.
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
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.domain.repository.EntityRepository
import si.caldetec.pergola.domain.repository.LocalDeviceRepository
import si.caldetec.pergola.domain.transport.LanConnectivity
import si.caldetec.pergola.domain.transport.unionControllers
import si.caldetec.pergola.domain.util.DataResult

/**
 * Editor for a controller's MQTT broker config (host, port, user, password, enabled flag).
 *
 * Loads the selected controller's current config and prefills the editable fields; Save sends host,
 * port, user and — only when the user typed one — a new password. A blank password is sent as null.
 */
@HiltViewModel
class MqttViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val localDevices: LocalDeviceRepository,
    private val entityRepository: EntityRepository,
    private val lanConnectivity: LanConnectivity,
) : ViewModel() {

    private val _state = MutableStateFlow(MqttUiState())
    val state: StateFlow<MqttUiState> = _state.asStateFlow()

    /**
     * Id last handed to load. The collector compares against it, so a new controller list only
     * triggers a load when the chosen id changes.
     */
    @Volatile private var loadedId: String? = null
    /**
     * Target of save and retry. It is null when no controller is known, and then both return
     * early.
     */
    @Volatile private var primaryId: String? = null

    // Last-loaded snapshot, for the Save-enabled "edited" comparison.
    private var baselineHost: String = ""
    private var baselinePort: String = MqttUiState.DEFAULT_PORT
    private var baselineUser: String = ""

    init {
        // Starts LAN discovery so the discovered flow combined below can emit controllers.
        lanConnectivity.start()
        viewModelScope.launch {
            combine(localDevices.devices, lanConnectivity.discovered) { hubs, discovered ->
                unionControllers(hubs, discovered).map {
                    // A blank name falls back to the id, so a controller with name "" and id "abc"
                    // is listed as "abc".
                    ControllerOption(it.id, it.name.ifBlank { it.id })
                }
            }.collect { controllers ->
                val keep = _state.value.selectedId?.takeIf { id -> controllers.any { it.id == id } }
                // The current selection is kept only while it is still listed. For example, if "b"
                // was selected and the list becomes [a, c], the pick becomes "a".
                val pick = keep ?: controllers.firstOrNull()?.id
                primaryId = pick
                _state.update { it.copy(controllers = controllers, selectedId = pick, hasController = pick != null) }
                when {
                    // With no controller there is nothing to load, so the loading flag is cleared
                    // here instead.
                    pick == null -> _state.update { it.copy(loading = false) }
                    // load runs inside collect, so the next controller-list emission is not
                    // handled until this load finishes.
                    pick != loadedId -> { loadedId = pick; load(pick) }
                }
            }
        }
    }

    fun select(id: String) {
        // Re-selecting the current controller does nothing and does not reload.
        if (id == _state.value.selectedId) return
        primaryId = id
        // Set before launching so the collector does not load the same id again on its next
        // emission.
        loadedId = id
        _state.update { it.copy(selectedId = id) }
        viewModelScope.launch { load(id) }
    }

    fun retry() {
        val id = primaryId ?: return
        loadedId = id
        viewModelScope.launch { load(id) }
    }

    fun setHost(value: String) = edit { it.copy(host = value, message = null) }

    /**
     * Non-digits are dropped as typed, so "18a83" becomes "1883".
     */
    fun setPort(value: String) = edit { it.copy(port = value.filter(Char::isDigit), message = null) }

    fun setUser(value: String) = edit { it.copy(user = value, message = null) }

    /** Whatever is typed becomes the new password; a blank field is sent as null on save. */
    fun setPassword(value: String) = edit { it.copy(password = value, message = null) }

    fun save() {
        val id = primaryId ?: return
        val current = _state.value
        // A missing or out-of-range port, such as "0" or "70000", makes save return silently with
        // no state change.
        val port = current.port.toIntOrNull()?.takeIf { it in 1..65535 } ?: return
        // Saving is ignored while a load is in progress.
        if (current.loading) return
        // Clears canSave for the duration of the request.
        _state.update { it.copy(saving = true, canSave = false, message = null) }
        viewModelScope.launch {
            // A blank password field is sent as null.
            val pass = current.password.ifBlank { null }
            when (val result = entityRepository.saveMqtt(id, current.host.trim(), port, current.user.trim(), pass)) {
                is DataResult.Failure -> _state.update { it.copy(saving = false, canSave = true, message = context.getString(R.string.mqtt_save_failed)) }
                is DataResult.Success -> {
                    // canSave stays false after success. The reload below also leaves it false
                    // until the next edit.
                    _state.update { it.copy(saving = false, message = context.getString(R.string.mqtt_save_sent)) }
                    // Reload the stored config after a short delay.
                    delay(REFRESH_DELAY_MS)
                    // Reloading resets the baselines and clears the password field.
                    load(id)
                }
            }
        }
    }

    /** Fetch the controller's config and prefill the form; the password field is cleared. */
    private suspend fun load(id: String) {
        _state.update { it.copy(loading = true) }
        when (val info = entityRepository.controllerInfo(id)) {
            is DataResult.Success -> {
                val m = info.data.mqtt
                // A null mqtt section is shown as unavailable, with empty fields and the default
                // port.
                if (m != null) {
                    baselineHost = m.host
                    baselinePort = m.port.toString()
                    baselineUser = m.user
                    _state.update {
                        it.copy(loading = false, reachable = true, available = true, connected = m.on, host = m.host,
                            port = m.port.toString(), user = m.user, password = "", canSave = false, portValid = true)
                    }
                } else {
                    baselineHost = ""; baselinePort = MqttUiState.DEFAULT_PORT; baselineUser = ""
                    _state.update {
                        it.copy(loading = false, reachable = true, available = false, connected = false, host = "", port = MqttUiState.DEFAULT_PORT,
                            user = "", password = "", canSave = false, portValid = true)
                    }
                }
            }
            is DataResult.Failure -> {
                // On failure the fields keep their previous values and reachable becomes false.
                _state.update { it.copy(loading = false, reachable = false) }
            }
        }
    }

    /** Apply an edit and recompute whether Save is enabled. */
    private fun edit(transform: (MqttUiState) -> MqttUiState) = _state.update { s ->
        val next = transform(s)
        // For example, "" gives null and so false, while "1883" gives true.
        val portOk = next.port.toIntOrNull()?.let { it in 1..65535 } == true
        // Any typed password counts as an edit, even when host, port and user match the baselines.
        val edited = next.host != baselineHost || next.port != baselinePort || next.user != baselineUser ||
            next.password.isNotEmpty()
        // portValid is updated on every edit, even when Save stays disabled for another reason.
        next.copy(canSave = edited && portOk && !next.saving && !next.loading, portValid = portOk)
    }

    /**
     * Wait in milliseconds between a successful save and the reload.
     */
    private companion object { const val REFRESH_DELAY_MS = 1200L }
}

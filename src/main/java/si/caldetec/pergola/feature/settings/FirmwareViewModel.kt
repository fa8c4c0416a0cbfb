/*
 * Tracks firmware for the local controller and for cloud devices, and drives cloud updates for the
 * settings screen, publishing everything through one FirmwareUiState flow. At start it watches the
 * merged local and LAN-discovered controller lists and reads the first controller's version
 * whenever that controller changes. A cloud check waits for a settled sign-in state, then
 * refreshes sites, lists their devices and fetches each device's firmware status into rows.
 * Starting an update launches a per-device polling job that updates that device's row until the
 * device reaches the target version, fails, or the watch window runs out.
 */
package si.caldetec.pergola.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import si.caldetec.pergola.domain.model.FirmwareState
import si.caldetec.pergola.domain.repository.AuthRepository
import si.caldetec.pergola.domain.repository.AuthState
import si.caldetec.pergola.domain.repository.DeviceRepository
import si.caldetec.pergola.domain.repository.EntityRepository
import si.caldetec.pergola.domain.repository.LocalDeviceRepository
import si.caldetec.pergola.domain.repository.SiteRepository
import si.caldetec.pergola.domain.transport.LanConnectivity
import si.caldetec.pergola.domain.transport.unionControllers
import si.caldetec.pergola.domain.util.DataResult

/**
 * Local controller firmware + cloud updates. After a cloud update starts, polls until the device
 * reports the new version so it appears automatically.
 */
@HiltViewModel
class FirmwareViewModel @Inject constructor(
    private val localDevices: LocalDeviceRepository,
    private val entityRepository: EntityRepository,
    private val lanConnectivity: LanConnectivity,
    private val authRepository: AuthRepository,
    private val siteRepository: SiteRepository,
    private val deviceRepository: DeviceRepository,
) : ViewModel() {

    // Current primary device id, readable by imperative callbacks (checkForUpdates).
    @Volatile private var primaryId: String? = null
    // Last device id whose firmware was loaded; only fetched again when the primary changes.
    @Volatile private var loadedId: String? = null

    private val _state = MutableStateFlow(FirmwareUiState())
    val state: StateFlow<FirmwareUiState> = _state.asStateFlow()

    // One tracker per device; all poll concurrently so several can update at once.
    private val pollers = mutableMapOf<String, Job>()

    private companion object {
        // Interval between firmware status polls while an update is being watched.
        const val POLL_MS = 3_000L
        // Six minutes; at one poll every three seconds that allows about 120 polls per update.
        const val UPDATE_WATCH_MS = 6 * 60_000L
    }

    init {
        // Started before the combine below reads the discovered controllers.
        lanConnectivity.start()
        // Fetch whenever the primary device changes, not only on session load.
        viewModelScope.launch {
            // The first controller in the merged list is taken as the primary one; an empty list
            // yields null.
            combine(localDevices.devices, lanConnectivity.discovered) { devs, disc ->
                unionControllers(devs, disc).firstOrNull()?.id
            }.collect { id ->
                primaryId = id
                _state.update { it.copy(hasPrimary = id != null) }
                when {
                    id == null -> _state.update { it.copy(loading = false) }
                    // Only a changed id reloads, so repeated emissions for the same controller do
                    // not refetch.
                    id != loadedId -> { loadedId = id; loadVersion(id) }
                }
            }
        }
        // The cloud check runs immediately, even before the primary id may be known.
        checkForUpdates()
    }

    fun checkForUpdates() {
        val id = primaryId
        _state.update { it.copy(checkState = FirmwareCheckState.CHECKING) }
        // The local version is refreshed first, then the cloud check runs in the same coroutine.
        viewModelScope.launch { if (id != null) loadVersion(id); performCloudCheck() }
    }

    private suspend fun performCloudCheck() {
        // Suspends until the auth state is no longer Unknown, so a check does not report
        // signed-out during start-up.
        if (authRepository.authState.first { it !is AuthState.Unknown } !is AuthState.SignedIn) {
            _state.update { it.copy(checkState = FirmwareCheckState.SIGNED_OUT, cloud = emptyList()) }
            return
        }
        val sites = when (val s = siteRepository.refreshSites()) {
            is DataResult.Success -> s.data
            is DataResult.Failure -> { _state.update { it.copy(checkState = FirmwareCheckState.ERROR) }; return }
        }
        // A site whose device list fails to load contributes no devices instead of failing the
        // whole check.
        val devices = sites.flatMap { site -> (deviceRepository.getDevices(site.id) as? DataResult.Success)?.data ?: emptyList() }
        if (devices.isEmpty()) { _state.update { it.copy(checkState = FirmwareCheckState.NO_CLOUD_DEVICE, cloud = emptyList()) }; return }
        val rows = devices.mapNotNull { d ->
            when (val r = deviceRepository.getFirmwareStatus(d.deviceId)) {
                is DataResult.Success -> {
                    // Preserve an update already in flight so a re-check doesn't reset the row.
                    val existing = _state.value.cloud.firstOrNull { it.deviceId == d.deviceId }
                    // A device with a blank name is shown by the first 8 characters of its id.
                    CloudFirmware(d.deviceId, d.name.ifBlank { d.deviceId.take(8) }, d.online, r.data,
                        updating = existing?.updating == true && r.data.updateAvailable, updateDone = existing?.updateDone)
                }
                is DataResult.Failure -> null
            }
        }
        // Devices exist here, so an empty row list means every status request failed; that counts
        // as an error.
        val s = when {
            rows.isEmpty() -> FirmwareCheckState.ERROR
            rows.any { it.status.updateAvailable } -> FirmwareCheckState.UPDATE_AVAILABLE
            else -> FirmwareCheckState.UP_TO_DATE
        }
        _state.update { it.copy(checkState = s, cloud = rows) }
    }

    /** Start updating one device and track it independently; others keep polling in parallel. */
    fun update(deviceId: String) {
        val row = _state.value.cloud.firstOrNull { it.deviceId == deviceId } ?: return
        // Prevents a second start while this row is already updating or when it has nothing to
        // install.
        if (!row.status.updateAvailable || row.updating) return
        setRow(deviceId) { it.copy(updating = true, updateDone = null) }
        // Only one watcher per device; any earlier job for it is cancelled before the new one
        // replaces it.
        pollers[deviceId]?.cancel()
        pollers[deviceId] = viewModelScope.launch {
            if (deviceRepository.startFirmwareUpdate(deviceId) is DataResult.Failure) {
                setRow(deviceId) { it.copy(updating = false, updateDone = false) }; return@launch
            }
            // The target version comes from the row as it was before starting; if it is null, the
            // row can never reach done and only failure or the deadline ends the loop.
            val want = row.status.latest
            val deadline = System.currentTimeMillis() + UPDATE_WATCH_MS
            while (System.currentTimeMillis() < deadline) {
                delay(POLL_MS)
                // A failed status poll skips this round and leaves the row untouched.
                val s = (deviceRepository.getFirmwareStatus(deviceId) as? DataResult.Success)?.data ?: continue
                val done = want != null && s.current == want
                val failed = s.state == FirmwareState.FAILED || s.state == FirmwareState.ROLLED_BACK
                // updateDone is true on success, false on failure and null while still in
                // progress.
                setRow(deviceId) { it.copy(status = s, updating = !done && !failed, updateDone = if (done) true else if (failed) false else null) }
                if (done || failed) {
                    // Overall state from the rows now known.
                    _state.update { st ->
                        st.copy(checkState = if (st.cloud.any { it.status.updateAvailable })
                            FirmwareCheckState.UPDATE_AVAILABLE else FirmwareCheckState.UP_TO_DATE)
                    }
                    // Ending the job here stops polling; the map entry stays until the next update
                    // for this device replaces it.
                    return@launch
                }
            }
            // Deadline reached without a result: stop the spinner but leave updateDone null.
            setRow(deviceId) { it.copy(updating = false) }
        }
    }

    /**
     * Rewrites only the row with a matching id; if that row no longer exists, the state is
     * unchanged.
     */
    private fun setRow(deviceId: String, f: (CloudFirmware) -> CloudFirmware) = _state.update { st ->
        st.copy(cloud = st.cloud.map { if (it.deviceId == deviceId) f(it) else it })
    }

    private suspend fun loadVersion(id: String) {
        when (val info = entityRepository.controllerInfo(id)) {
            is DataResult.Success -> {
                // On failure the previously shown fw and build stay in the state, but
                // versionLoaded turns false.
                _state.update { it.copy(loading = false, versionLoaded = true, fw = info.data.fw, build = info.data.build) }
            }
            is DataResult.Failure -> _state.update { it.copy(loading = false, versionLoaded = false) }
        }
    }
}

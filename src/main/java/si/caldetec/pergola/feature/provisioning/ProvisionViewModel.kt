package si.caldetec.pergola.feature.provisioning

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.domain.model.BleControllerInfo
import si.caldetec.pergola.domain.model.ProvisionableDevice
import si.caldetec.pergola.domain.repository.AuthRepository
import si.caldetec.pergola.domain.repository.BleProvisioning
import si.caldetec.pergola.domain.repository.CloudLinkRepository
import si.caldetec.pergola.domain.repository.CloudLinkResult
import si.caldetec.pergola.domain.repository.UserRole
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError

@HiltViewModel
class ProvisionViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val ble: BleProvisioning,
    private val auth: AuthRepository,
    private val cloudLink: CloudLinkRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(ProvisionUiState())
    val state: StateFlow<ProvisionUiState> = _state.asStateFlow()

    private var scanJob: Job? = null
    private var connectJob: Job? = null
    private var provisionJob: Job? = null

    // Diagnostics for this attempt (firmware version and how the Bluetooth link went), reported in the
    // success screen's diag line.
    private var bleLinkDiag: String = "-"
    private var bleFirmware: String = "?"

    fun startScan(restart: Boolean = false) {
        if (_state.value.step != ProvStep.SCAN) return
        val current = scanJob
        if (current?.isActive == true) {
            if (!restart) return
            current.cancel()
        }
        _state.update { it.copy(scanning = true, error = null) }
        // Set from inside the collector, so a failed pass ends the loop after that pass instead of
        // retrying.
        var scanError = false
        val job = viewModelScope.launch {
            // A single scan pass may come back empty, so re-run it a few times. Stop once a pass has
            // turned up devices, a scan fails, or after MAX_SCAN_ROUNDS (not in range → empty state).
            var round = 0
            while (!scanError && round < MAX_SCAN_ROUNDS) {
                // The first pass always runs, even if the list still holds devices from an earlier
                // scan. Later passes run only while the list is empty.
                if (round > 0 && _state.value.devices.isNotEmpty()) break
                round++
                if (round > 1) delay(SCAN_ROUND_GAP_MS) // pause before re-starting the scan
                ble.scan().collect { result ->
                    when (result) {
                        is DataResult.Success -> _state.update { it.copy(devices = result.data) }
                        is DataResult.Failure -> {
                            scanError = true
                            _state.update {
                                it.copy(error = context.getString(R.string.error_bt_scan_failed))
                            }
                        }
                    }
                }
            }
        }
        // Assigned before the completion handler is attached, so the identity check below compares
        // against this job.
        scanJob = job
        // This also runs on cancel, so a stopped or replaced scan still reaches this check.
        job.invokeOnCompletion {
            // Only clear the spinner if this is still the live scan (a restart has replaced it otherwise).
            if (scanJob === job) _state.update { it.copy(scanning = false) }
        }
    }

    fun stopScan() {
        scanJob?.cancel()
        scanJob = null
        _state.update { it.copy(scanning = false) }
    }

    fun selectDevice(device: ProvisionableDevice) {
        // Only react while we're still on the scan screen and not already connecting, so a double-tap
        // can't start two connect jobs over the same BLE connection.
        if (_state.value.step != ProvStep.SCAN || _state.value.busy) return
        // The scan stops before the step leaves SCAN, so late scan results can't overwrite the
        // device list while connecting.
        stopScan()
        _state.update {
            it.copy(
                step = ProvStep.CONNECTING,
                selectedDevice = device,
                busy = true,
                error = null,
            )
        }
        connectJob = viewModelScope.launch {
            when (val conn = ble.connect(device)) {
                is DataResult.Failure -> {
                    // Release the half-open connection left by ble.connect().
                    ble.disconnect()
                    _state.update {
                        it.copy(
                            step = ProvStep.SCAN,
                            selectedDevice = null,
                            busy = false,
                            error = context.getString(R.string.error_connect_device, device.name),
                        )
                    }
                    // Back to scanning: restart it but keep the connect-failure message visible.
                    val failMsg = _state.value.error
                    // startScan() clears error as it starts, so the connect-failure message saved
                    // above is put back right after it. Step must already be SCAN here, or
                    // startScan() returns without scanning.
                    startScan(restart = true)
                    _state.update { it.copy(error = failMsg) }
                }
                is DataResult.Success -> {
                    // A failed Wi-Fi scan isn't fatal. The WIFI step opens with an empty list and
                    // the SSID can still be typed via setSsid().
                    val networks = when (val n = ble.scanWifi()) {
                        is DataResult.Success -> n.data
                        is DataResult.Failure -> emptyList()
                    }
                    _state.update {
                        it.copy(step = ProvStep.WIFI, wifiNetworks = networks, busy = false)
                    }
                }
            }
        }
    }

    fun cancelConnect() {
        if (_state.value.step != ProvStep.CONNECTING) return
        connectJob?.cancel()
        connectJob = null
        // Cancelling the job alone doesn't release the link, so disconnect explicitly.
        ble.disconnect()
        _state.update {
            it.copy(step = ProvStep.SCAN, selectedDevice = null, busy = false, error = null)
        }
        // Step is set to SCAN above first, because startScan() ignores calls from any other step.
        startScan(restart = true)
    }

    fun setSsid(ssid: String) = _state.update { it.copy(ssid = ssid, error = null) }
    fun setPassword(password: String) = _state.update { it.copy(password = password, error = null) }

    fun submit() {
        val s = _state.value
        // Rejects a second submit while the step is busy or a provisioning job is still running.
        if (s.step != ProvStep.WIFI || s.busy || provisionJob?.isActive == true) return
        // Only the SSID is trimmed. The password is sent exactly as typed.
        val ssid = s.ssid.trim()
        if (ssid.isBlank()) {
            _state.update { it.copy(error = context.getString(R.string.error_choose_wifi)) }
            return
        }
        _state.update { it.copy(step = ProvStep.PROVISIONING, busy = true, error = null) }
        provisionJob = viewModelScope.launch {
            // Read what the firmware is offering over this connection; also drives the diagnostics.
            val info = ble.controllerInfo()
            bleFirmware = info?.firmware ?: "?"
            bleLinkDiag = when {
                info == null -> "no-info"
                !info.linkAfterWifi -> "fw-links-over-wifi"
                else -> "-"
            }
            // If the firmware links after Wi-Fi, link over Bluetooth during provisioning and remember
            // whether that went through.
            var linkCommanded = false
            // The trailing lambda is the only place linkCommanded becomes true, and it is read
            // only after provision() has returned.
            when (val result = ble.provision(ssid, s.password) {
                if (info != null && info.linkAfterWifi) linkCommanded = linkOverBluetooth(info)
            }) {
                is DataResult.Success -> {
                    val pr = result.data
                    // If the Bluetooth link went through, show the LINKED note; otherwise pick the
                    // note from the account state.
                    val note =
                        if (linkCommanded) ProvCloudNote.LINKED else cloudNoteFor(pr.onLan)
                    _state.update {
                        it.copy(
                            step = ProvStep.DONE,
                            password = "",
                            busy = false,
                            doneDeviceId = pr.deviceId,
                            doneIp = pr.ip,
                            doneName = pr.name,
                            doneOnLan = pr.onLan,
                            cloudNote = note,
                            diag = diagLine(pr.onLan),
                        )
                    }
                    // No Bluetooth link: link the controller from the app now that Wi-Fi works.
                    if (note == ProvCloudNote.LINK) linkToAccount(pr.deviceId)
                }
                is DataResult.Failure -> {
                    // These error codes are the only ones mapped to specific messages. Any other
                    // failure shows the generic "unconfirmed" text.
                    val authFailed = (result.error as? PergolaError.Api)?.code == "wifi_auth_failed"
                    _state.update {
                        it.copy(
                            step = ProvStep.WIFI,
                            busy = false,
                            // Explain why the Wi-Fi setup was not successful.
                            error = when {
                                authFailed -> context.getString(R.string.error_setup_wrong_password)
                                (result.error as? PergolaError.Api)?.code == "wifi_not_found" ->
                                    context.getString(R.string.error_setup_network_not_found, ssid)
                                else -> context.getString(R.string.error_setup_unconfirmed)
                            },
                        )
                    }
                }
            }
        }
    }

    /** Links the controller over Bluetooth (signed-in member + firmware with cloud support). Returns true
     * if the link is pending; the outcome is recorded in [bleLinkDiag].
     */
    private suspend fun linkOverBluetooth(info: BleControllerInfo): Boolean {
        val user = auth.currentProfile()
        // Each early return records why no link was attempted before any cloud call is made.
        if (user == null) { bleLinkDiag = "signed-out"; return false }
        if (user.role != UserRole.MEMBER) { bleLinkDiag = "staff-account"; return false }
        if (!info.cloud) { bleLinkDiag = "no-cloud-support"; return false }
        val fallbackName = context.getString(R.string.controller_fallback_name)
        return when (val linked =
            cloudLink.linkDuringSetup(info.hardwareId, info.firmware, fallbackName) { ssid, dev ->
                ble.pushCloudIdentity(ssid, dev)
            }) {
            is CloudLinkResult.Pending -> {
                bleLinkDiag = "linked"
                true
            }
            // The identity couldn't be written to the controller.
            is CloudLinkResult.ControllerUnreachable -> {
                bleLinkDiag = "write-failed"
                false
            }
            else -> {
                // Unhandled results are reported by their class name. A class without a simple
                // name reports "failed".
                bleLinkDiag = linked::class.simpleName ?: "failed"
                false
            }
        }
    }

    private fun diagLine(onLan: Boolean): String {
        // getPackageInfo can throw and versionName can be null. Both cases show "?".
        val app = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull() ?: "?"
        // For example: "app ? · fw ? · bt no-info · lan no" when no controller info was read and
        // the controller isn't on the LAN.
        return "app $app \u00b7 fw $bleFirmware \u00b7 bt $bleLinkDiag \u00b7 lan ${if (onLan) "yes" else "no"}"
    }

    /** Decides the success screen's cloud-link note (see [ProvCloudNote]) once Wi-Fi has worked. */
    private fun cloudNoteFor(onLan: Boolean): ProvCloudNote {
        val user = auth.currentProfile()
        return when {
            user == null -> ProvCloudNote.SIGNED_OUT_HINT
            user.role != UserRole.MEMBER -> ProvCloudNote.NONE
            onLan -> ProvCloudNote.LINK
            else -> ProvCloudNote.LATER
        }
    }

    /** Starts the cloud link from the app and mirrors its progress into [ProvisionUiState.cloudStatus]. */
    private fun linkToAccount(deviceId: String) {
        val fallbackName = context.getString(R.string.controller_fallback_name)
        cloudLink.autoLink(deviceId, fallbackName, true)
        // This collector keeps running until viewModelScope is cancelled, mirroring every status
        // change for this deviceId.
        viewModelScope.launch {
            cloudLink.status.collect { m ->
                _state.update { it.copy(cloudStatus = m[deviceId]) }
            }
        }
    }

    fun dismissError() = _state.update { it.copy(error = null) }

    /** Discards in-flight/selected-device state and restarts the device scan from an empty list. */
    fun backToScan() {
        // Ignored mid-provisioning so the BLE connection isn't dropped during the Wi-Fi write.
        if (_state.value.step == ProvStep.PROVISIONING) return
        connectJob?.cancel()
        ble.disconnect()
        // Replaces the whole state, dropping devices, networks, SSID and password.
        _state.value = ProvisionUiState()
        startScan(restart = true)
    }

    /** True if it consumed back (so the screen shouldn't navigate away). */
    fun back(): Boolean = when (_state.value.step) {
        // Returning false lets the screen handle navigation itself.
        ProvStep.SCAN, ProvStep.DONE -> false
        ProvStep.CONNECTING -> { cancelConnect(); true }
        ProvStep.WIFI -> { backToScan(); true }
        // Back is swallowed while provisioning, so the screen can't leave mid-setup.
        ProvStep.PROVISIONING -> true
    }

    override fun onCleared() {
        // Scan jobs end with viewModelScope anyway. The BLE connection must be released
        // explicitly.
        stopScan()
        ble.disconnect()
    }

    private companion object {
        /** How many scan passes to try before concluding "not in range". */
        const val MAX_SCAN_ROUNDS = 5

        /** Gap between scan passes. */
        const val SCAN_ROUND_GAP_MS = 400L
    }
}

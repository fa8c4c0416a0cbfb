package si.caldetec.pergola.feature.sites

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.designsystem.component.SignalLevel
import si.caldetec.pergola.domain.model.Command
import si.caldetec.pergola.domain.model.CoverMovement
import si.caldetec.pergola.domain.model.Device
import si.caldetec.pergola.domain.model.DeviceClass
import si.caldetec.pergola.domain.model.DeviceEdit
import si.caldetec.pergola.domain.model.Entity
import si.caldetec.pergola.domain.model.RgbColor
import si.caldetec.pergola.domain.model.WifiSignal
import si.caldetec.pergola.domain.repository.AppUpdateRepository
import si.caldetec.pergola.domain.repository.AuthRepository
import si.caldetec.pergola.domain.repository.CloudLinkRepository
import si.caldetec.pergola.domain.repository.CloudLinkResult
import si.caldetec.pergola.domain.repository.DeviceRepository
import si.caldetec.pergola.domain.repository.EntityRepository
import si.caldetec.pergola.domain.repository.LocalDeviceRepository
import si.caldetec.pergola.domain.repository.SettingsRepository
import si.caldetec.pergola.domain.transport.ControllerCard
import si.caldetec.pergola.domain.transport.LanConnectivity
import si.caldetec.pergola.domain.util.DataResult

// Map the domain `WifiSignal` onto the `SignalState` for the panel: the RSSI, a
// 1…4-bar estimate, and the RSSI quality level driving the bar color
// (good >-67, ok -67…-80, weak <-80). A link that is down or a non-negative RSSI
// maps to one weak bar; a link that is down is not reachable, as a failed read.
fun signalStateFrom(sig: WifiSignal): SignalState {
    if (!sig.up || sig.rssi >= 0) {
        return SignalState(reachable = sig.up, rssi = sig.rssi, bars = 1, level = SignalLevel.WEAK, ssid = sig.ssid)
    }
    // Bar and level cut-offs differ: -70 gives 2 bars but OK, and -67 gives 3 bars yet OK, since
    // GOOD is strictly above -67.
    val bars = when {
        sig.rssi >= -60 -> 4
        sig.rssi >= -67 -> 3
        sig.rssi >= -75 -> 2
        else -> 1
    }
    val level = when {
        sig.rssi > -67 -> SignalLevel.GOOD
        sig.rssi >= -80 -> SignalLevel.OK
        else -> SignalLevel.WEAK
    }
    return SignalState(reachable = true, rssi = sig.rssi, bars = bars, level = level, ssid = sig.ssid)
}

/** View model for the control dashboard and related surfaces (account, updates). */
@HiltViewModel
class ControlViewModel @Inject constructor(
    @param:ApplicationContext internal val context: Context,
    private val localDevices: LocalDeviceRepository,
    private val entityRepository: EntityRepository,
    private val lanConnectivity: LanConnectivity,
    private val settings: SettingsRepository,
    private val cloudLink: CloudLinkRepository,
    private val authRepository: AuthRepository,
    private val deviceRepository: DeviceRepository,
    private val appUpdates: AppUpdateRepository,
) : ViewModel() {

    /** Periodic account list refresh while signed in. */
    internal var accountJob: Job? = null

    internal val _state = MutableStateFlow(ControlUiState())
    val state: StateFlow<ControlUiState> = _state.asStateFlow()

    /** Ids of the locally saved controllers; read off the main thread. */
    @Volatile
    internal var savedIds: Set<String> = emptySet()

    /**
     * Raw entity states per controller, from whichever path last answered.
     * Concurrent map: written by per-device fetch coroutines.
     */
    internal val rawEntities = ConcurrentHashMap<String, List<Entity>>()

    /**
     * Entities just removed from a controller, keyed by eid → hide-until epoch ms. The controller
     * may keep reporting an entity for a while after a delete, so it is filtered out of the
     * displayed list until the controller stops reporting it or the time runs out.
     */
    private val removedUntil = ConcurrentHashMap<String, Long>()

    /** Optimistic overrides keyed by entity id; cleared once fresh state confirms them. */
    internal val optimistic = ConcurrentHashMap<String, Override>()

    /** Controllers the signed-in account has linked ([loadAccountDevices]). */
    internal val accountDevices = MutableStateFlow<List<Device>>(emptyList())

    /**
     * The merged card per controller (saved, discovered and account-linked controllers).
     * Fetches read routing metadata from here; stored cloud ids are kept up to date by
     * [rememberCloudLinks].
     */
    internal val cards = ConcurrentHashMap<String, ControllerCard>()

    /**
     * Controllers whose LAN read timed out, with the time they were marked. While set, reads go
     * to the cloud and [probeLan] retries the LAN now and then; a successful probe clears the mark.
     */
    internal val lanDown = ConcurrentHashMap<String, Long>()

    /** Per-controller LAN probe jobs ([probeLan]). */
    private val lanProbes = ConcurrentHashMap<String, Job>()

    /** Last LAN probe time per controller; throttles [probeLan] to one per [LAN_PROBE_MS]. */
    internal val lastLanProbe = ConcurrentHashMap<String, Long>()

    /** When each controller's fetch result was last applied; throttles cloud-path ticks. */
    internal val lastFetch = ConcurrentHashMap<String, Long>()

    /**
     * When each controller last returned an entity list; a failed read that started before it
     * is ignored ([fetchDevice]).
     */
    internal val lastAnswer = ConcurrentHashMap<String, Long>()

    /** Controllers whose next combined read should start the cloud read alongside the LAN one. */
    internal val eagerCloud = ConcurrentHashMap.newKeySet<String>()

    /** Cloud entity ids (uid → cloud id) per controller, used to route cloud commands. */
    internal val cloudEntityIds = ConcurrentHashMap<String, Map<String, String>>()

    /** Whether the screen is foregrounded (gates the poll loops). */
    internal val active = MutableStateFlow(true)

    /** Controllers already announced as cloud-linked. */
    internal val announcedLinks = ConcurrentHashMap.newKeySet<String>()

    /** In-flight tick fetch per controller; a new tick is skipped while one runs. */
    internal val polling = ConcurrentHashMap<String, Job>()

    /** Result of a failed read. */
    private val unreachable = Fetched(entities = null, path = null, reachable = false)

    /** Drives the roof/LED pairing session. */
    private val roofPairing = RoofPairingEngine(viewModelScope, entityRepository)

    /** Merges saved, discovered and account controllers into cards. */
    private val combineDevices = ControllerCardMerger(this)

    init {
        // LAN discovery runs for the lifetime of this view model.
        lanConnectivity.start()
        viewModelScope.launch {
            appUpdates.check()?.let { u -> _state.update { it.copy(appUpdate = u) } }
        }
        // Re-read the account whenever auth changes (cold start, login, logout).
        viewModelScope.launch {
            // The account loop is a child of this collector, not of the view model scope directly.
            authRepository.authState.collect(AuthStateCollector(this@ControlViewModel, this))
        }
        // Surfaces why the session ended.
        viewModelScope.launch {
            authRepository.signedOutInfo.collect(SignedOutCollector(this@ControlViewModel))
        }
        // Merge saved, discovered and account controllers into the shown cards.
        viewModelScope.launch {
            combine(
                localDevices.devices,
                lanConnectivity.discovered,
                accountDevices,
            ) { saved, discovered, account ->
                combineDevices(saved, discovered, account)
            }.collect(ControllerCardsCollector(this@ControlViewModel))
        }
        // A controller link completing means the account's rows changed: refresh the list so the
        // new device appears.
        viewModelScope.launch {
            cloudLink.status.collect(LinkedStatusCollector(this@ControlViewModel, this))
        }
        viewModelScope.launch {
            settings.positionSliderKeys.collect { keys -> _state.update { it.copy(sliderKeys = keys) } }
        }
        // An asynchronous command outcome: re-read the controllers shortly after.
        viewModelScope.launch {
            val outcomes = OutcomeCollector(this@ControlViewModel)
            entityRepository.commandOutcomes().collect {
                outcomes.emit(it)
                // The delay runs inside the collector, so outcomes that arrive meanwhile are
                // handled one after another, each with its own re-read.
                delay(CONFIRM_NUDGE_MS)
                refreshAll()
            }
        }
        viewModelScope.launch {
            while (isActive) {
                active.first { it } // gate on screen-active
                val now = System.currentTimeMillis()
                optimistic.entries.removeAll { it.value.expiresAt <= now }
                for (dc in _state.value.devices) {
                    // Cloud-path controllers are polled at most every CLOUD_POLL_MS.
                    if (dc.path != ControllerPath.CLOUD || now - (lastFetch[dc.device.id] ?: 0L) >= CLOUD_POLL_MS) {
                        pollOnce(dc.device.id)
                    }
                }
                delay(STATE_POLL_MS)
            }
        }
        // Signal level of the first controller, when it is reached over the LAN.
        viewModelScope.launch {
            while (isActive) {
                active.first { it }
                // Only the first card is measured, and only while it is reached over the LAN;
                // otherwise a default level is shown.
                val lanDevice = _state.value.devices.firstOrNull()?.takeIf { it.onLan }
                val signal = lanDevice?.let {
                    when (val r = entityRepository.deviceSignal(it.device.id)) {
                        is DataResult.Success -> signalStateFrom(r.data)
                        is DataResult.Failure -> SignalState()
                    }
                } ?: SignalState()
                _state.update { it.copy(signal = signal) }
                delay(SIGNAL_POLL_MS)
            }
        }
    }

    /** Roof pairing session state (see [startRoofPairing]). */
    val roofPair: StateFlow<RoofPairState> = roofPairing.state

    /** Screen visibility changed; refreshes on return. */
    fun setActive(isActive: Boolean) {
        val wasActive = active.value
        active.value = isActive
        // Acts only on a background-to-foreground change; repeated calls with true do nothing.
        if (isActive && !wasActive) {
            // Returning to the screen: allow immediate LAN probes and start the cloud read
            // eagerly for every known controller.
            lastLanProbe.clear()
            eagerCloud.addAll(cards.keys)
            // Refresh the account list for regular signed-in accounts.
            if (_state.value.account.signedIn && !_state.value.account.staff) {
                viewModelScope.launch { loadAccountDevices() }
            }
            refreshAll()
        }
    }

    /** Loads the current state of one controller. */
    fun refresh(deviceId: String) {
        viewModelScope.launch { fetchDevice(deviceId) }
    }

    // ── Background state refresh ────────────────────────────────────────────

    /** Starts a tick fetch unless one is already in flight (see [polling]). */
    private fun pollOnce(deviceId: String) {
        if (polling[deviceId]?.isActive == true) return
        polling[deviceId] = viewModelScope.launch { fetchDevice(deviceId) }
    }

    /** Refreshes every shown controller. */
    fun refreshAll() {
        // Uses [refresh], not [pollOnce], so these reads can overlap an in-flight tick read.
        _state.value.devices.forEach { refresh(it.device.id) }
    }

    /** "Retry link": (re-)runs the controller link. */
    fun retryCloudLink(deviceId: String) {
        viewModelScope.launch {
            cloudLink.link(deviceId, defaultSiteName())
        }
    }

    /** Fallback site name for link attempts started from here. */
    private fun defaultSiteName(): String = context.getString(R.string.controller_fallback_name)

    /**
     * "Link to account": links this controller and refreshes the account list. When another
     * account holds it, asks before taking it over ([ControlUiState.takeOverDeviceId], see
     * [confirmTakeOver]).
     */
    fun linkToAccount(deviceId: String) {
        viewModelScope.launch {
            val result = cloudLink.link(deviceId, defaultSiteName())
            // Only a holder on another account opens the dialog; other failures change nothing
            // here.
            if (result is CloudLinkResult.LinkedElsewhere) {
                _state.update { it.copy(takeOverDeviceId = deviceId) }
            }
            if (result is CloudLinkResult.Linked || result is CloudLinkResult.Pending) {
                loadAccountDevices()
            }
        }
    }

    /** Confirms the takeover dialog: relinks with the `force` flag. */
    fun confirmTakeOver() {
        val deviceId = _state.value.takeOverDeviceId ?: return
        // Cleared first, so a second confirm finds no id and returns.
        _state.update { it.copy(takeOverDeviceId = null) }
        viewModelScope.launch {
            val result = cloudLink.link(deviceId, defaultSiteName(), takeOver = true)
            if (result is CloudLinkResult.Linked || result is CloudLinkResult.Pending) {
                loadAccountDevices()
            }
        }
    }

    /** Dismisses the takeover dialog. */
    fun dismissTakeOver() {
        _state.update { it.copy(takeOverDeviceId = null) }
    }

    /** Re-reads the account's devices so cloud-only cards appear/disappear, then refreshes all. */
    fun refreshAccount() {
        viewModelScope.launch { loadAccountDevices() }
        refreshAll()
    }

    /** "Remove from account": removes the controller from the account and reports the result. */
    fun removeFromAccount(cardId: String) {
        // Cards without a cloud id cannot be removed from the account.
        val cloudId = _state.value.devices.firstOrNull { it.device.id == cardId }?.cloudId ?: return
        viewModelScope.launch {
            _state.update { it.copy(message = context.getString(R.string.account_remove_working)) }
            val removed = deviceRepository.removeFromAccount(cloudId) is DataResult.Success
            loadAccountDevices()
            refreshAll()
            _state.update {
                it.copy(
                    message = context.getString(
                        if (removed) R.string.account_remove_done else R.string.account_remove_failed,
                    ),
                )
            }
        }
    }

    /** Reads the account's devices into [accountDevices]; a failed read keeps the previous list. */
    internal suspend fun loadAccountDevices() {
        val result = deviceRepository.accountDevices()
        if (result is DataResult.Success) accountDevices.value = result.data
    }

    /** Stores the cloud id of saved controllers whose stored link is missing or stale. */
    internal fun rememberCloudLinks(merged: List<ControllerCard>) {
        for (card in merged) {
            val deviceId = card.cloud?.deviceId ?: continue
            // Only saved, LAN-known controllers keep a stored cloud id.
            if (card.cloudOnly || card.id !in savedIds) continue
            if (card.device.cloudId == deviceId) continue
            viewModelScope.launch {
                val device = localDevices.get(card.id) ?: return@launch
                // Several merges can launch this for the same card before the first upsert lands.
                if (device.cloudId == deviceId) return@launch // guard the concurrent refreshes
                localDevices.upsert(device.copy(cloudId = deviceId))
            }
        }
    }

    /** Reads one controller over the path its card allows and applies the result. */
    private suspend fun fetchDevice(deviceId: String) {
        // A card that is gone leaves the shown state untouched.
        val card = cards[deviceId] ?: return
        val cloudId = card.cloud?.deviceId
        val started = System.currentTimeMillis()
        val fetched = when {
            // A cloud-only card without a cloud id falls through to the LAN read.
            card.cloudOnly && cloudId != null -> readCloud(deviceId, cloudId)
            cloudId == null -> readLan(deviceId)
            else -> readLanOrCloud(deviceId, cloudId)
        }
        // A failed read must not override an answer that arrived after it started.
        if (fetched.entities == null && (lastAnswer[deviceId] ?: 0L) >= started) return
        applyFetched(deviceId, fetched)
    }

    /** Stores a fetch result and updates the controller's card. */
    private fun applyFetched(deviceId: String, fetched: Fetched) {
        val now = System.currentTimeMillis()
        // Stamped on failures too, so a cloud-path controller that keeps failing is still
        // throttled to CLOUD_POLL_MS.
        lastFetch[deviceId] = now
        val entities = fetched.entities
        if (entities != null) {
            // Stop hiding removed entities once expired or no longer reported by this controller.
            removedUntil.entries.removeIf { (eid, hideUntil) ->
                hideUntil < now || (eid.startsWith("$deviceId:") && entities.none { it.eid == eid })
            }
            // The stored raw list is the filtered one, so [ledOf], [roofOf] and later overlays do
            // not see hidden entities either.
            val shown = entities.filterNot { removedUntil.containsKey(it.eid) }
            // Only a read that returned a list counts as an answer; [fetchDevice] compares its
            // start time against this.
            lastAnswer[deviceId] = now
            rawEntities[deviceId] = shown
            reconcileOverrides(deviceId, shown)
        }
        _state.update { s ->
            s.copy(
                devices = s.devices.map { dc ->
                    when {
                        dc.device.id != deviceId -> dc
                        // Entities present but reachable false is the cloud path with the card's
                        // cloud flag offline.
                        fetched.entities != null -> dc.copy(
                            entities = overlay(deviceId),
                            loading = false,
                            reachable = fetched.reachable,
                            path = fetched.path,
                        )
                        else -> dc.copy(loading = false, reachable = false, path = null)
                    }
                },
            )
        }
    }

    /** Reads the controller's entities over the LAN, filling in known cloud ids. */
    internal suspend fun readLan(deviceId: String): Fetched {
        val result = entityRepository.listDeviceEntities(deviceId)
        if (result !is DataResult.Success) return unreachable
        // Every successful LAN read of a saved controller requests an automatic link.
        if (deviceId in savedIds) {
            cloudLink.autoLink(deviceId, defaultSiteName())
        }
        val ids = cloudEntityIds[deviceId] ?: emptyMap()
        val entities = result.data.map { e ->
            if (e.cloudId == null) e.copy(cloudId = e.uid?.let { ids[it] }) else e
        }
        return Fetched(entities.withFriendlyNames(context), ControllerPath.LAN, true)
    }

    /** Reads the controller's entities through the cloud, keyed by the card's device id. */
    internal suspend fun readCloud(deviceId: String, cloudId: String): Fetched {
        val result = entityRepository.listDeviceEntities(cloudId)
        if (result !is DataResult.Success) return unreachable
        val entities = result.data.map { e ->
            val uid = e.uid ?: e.eid.substringAfter(':')
            // Re-keys cloud entities under the card id so their eids match LAN-read ones, and so
            // optimistic overrides, hidden removals and slider keys carry over between paths.
            // Example: card "d1", cloud id "c1", eid "c1:7" becomes "d1:7".
            if (deviceId != cloudId) e.copy(eid = "$deviceId:$uid", deviceId = deviceId) else e
        }
        // Every cloud read replaces the table, which also makes [primeCloudIds] skip this
        // controller.
        cloudEntityIds[deviceId] = entities
            .mapNotNull { e -> e.uid?.let { u -> e.cloudId?.let { u to it } } }
            .toMap()
        // Reachability comes from the card's cloud online flag, not from the read succeeding; a
        // false value makes [send] refuse commands.
        val reachable = cards[deviceId]?.cloud?.online == true
        return Fetched(entities.withFriendlyNames(context), ControllerPath.CLOUD, reachable)
    }

    /**
     * Reads a cloud-linked controller: the LAN within a time budget, falling back to the cloud.
     * A LAN timeout marks the controller off the LAN ([lanDown]).
     */
    private suspend fun readLanOrCloud(deviceId: String, cloudId: String): Fetched = coroutineScope {
        // Off the LAN: every read goes to the cloud, and [probeLan] decides by itself whether a
        // LAN retry is due.
        if (lanDown[deviceId] != null) {
            // Off the LAN: read the cloud; [probeLan] owns LAN retries.
            probeLan(deviceId)
            return@coroutineScope readCloud(deviceId, cloudId)
        }
        // Start the cloud read alongside the LAN one when asked to, or when nothing was read yet.
        val eager = eagerCloud.remove(deviceId)
        // No cached list yet means nothing is shown, so the cloud read starts right away and the
        // LAN gets the shorter 1.5 s budget instead of 4 s.
        val tryCloudFirst = eager || rawEntities[deviceId] == null
        val cloud = if (tryCloudFirst) async { readCloud(deviceId, cloudId) } else null

        val lan = withTimeoutOrNull(if (tryCloudFirst) LAN_FIRST_WAIT_MS else LAN_WAIT_MS) {
            readLan(deviceId)
        }
        // Reached both when the LAN read timed out and when it failed quickly, so either marks the
        // controller off the LAN.
        if (lan?.entities != null) {
            // The LAN answered in time; the cloud read started alongside is no longer needed.
            cloud?.cancel()
            // Lets LAN-read entities of a cloud-linked controller be routed through the cloud
            // later ([routed]).
            primeCloudIds(deviceId, cloudId)
            return@coroutineScope lan
        }
        // LAN budget exceeded: presume the device off the LAN until a probe proves otherwise.
        lanDown[deviceId] = System.currentTimeMillis()
        // Stamping a probe time here makes the first [probeLan] wait a full LAN_PROBE_MS (10 s)
        // instead of firing on the next tick.
        lastLanProbe[deviceId] = System.currentTimeMillis()
        // The awaited cloud read always yields a result (an unreachable one on failure), so once
        // it was started it is returned as is; a second cloud read runs only when none was started
        // alongside.
        cloud?.await()?.let { return@coroutineScope it }
        return@coroutineScope readCloud(deviceId, cloudId)
    }

    /**
     * Fetches the controller's `uid → cloud entity id` table once, so LAN-read entities can be
     * routed through the cloud; a failed fetch drops the claim so a later read retries.
     */
    private fun primeCloudIds(deviceId: String, cloudId: String) {
        if (cloudEntityIds.containsKey(deviceId)) return
        // While the empty claim stands, [readLan] finds no cloud ids for this controller. A
        // successful fetch keeps the key even when the table is empty, so only a failed fetch is
        // retried.
        cloudEntityIds[deviceId] = emptyMap() // claim; doubles as a request-in-flight guard
        viewModelScope.launch {
            val ids = when (val reg = entityRepository.listDeviceEntities(cloudId)) {
                is DataResult.Success -> reg.data
                    .mapNotNull { e -> e.uid?.let { u -> e.cloudId?.let { u to it } } }
                    .toMap()
                is DataResult.Failure -> {
                    cloudEntityIds.remove(deviceId)
                    return@launch
                }
            }
            cloudEntityIds[deviceId] = ids
        }
    }

    /**
     * LAN probe for a controller marked off the LAN: at most one per [LAN_PROBE_MS], never
     * stacked. A successful read clears the mark and applies the result.
     */
    private fun probeLan(deviceId: String) {
        val now = System.currentTimeMillis()
        if (lanProbes[deviceId]?.isActive == true) return
        // Probe time is stamped before launching, so a second caller within LAN_PROBE_MS returns
        // here even if the first probe has not started.
        if (now - (lastLanProbe[deviceId] ?: 0L) < LAN_PROBE_MS) return
        lastLanProbe[deviceId] = now
        lanProbes[deviceId] = viewModelScope.launch {
            val lan = readLan(deviceId)
            if (lan.entities == null) return@launch
            // The card may have vanished while the LAN read was in flight.
            if (!cards.containsKey(deviceId)) return@launch
            // Cleared before applying so the next tick goes back through [readLanOrCloud] with the
            // LAN read first.
            lanDown.remove(deviceId)
            applyFetched(deviceId, lan)
        }
    }

    // ── Commands ────────────────────────────────────────────────────────────

    fun open(entity: Entity) = send(entity, Command.Open)
    fun close(entity: Entity) = send(entity, Command.Close)
    fun stop(entity: Entity) = send(entity, Command.Stop)
    fun setPosition(entity: Entity, position: Int) = send(entity, Command.SetPosition(position))
    fun toggleLight(entity: Entity, on: Boolean) =
        send(entity, Command.SetLight(on = on, brightness = entity.light?.brightness))
    fun setBrightness(entity: Entity, brightness: Int) =
        send(entity, Command.SetLight(on = true, brightness = brightness))
    fun setColor(entity: Entity, color: RgbColor) =
        send(entity, Command.SetLight(on = true, color = color))
    fun dimUp(entity: Entity) = send(entity, Command.DimUp)
    fun dimDown(entity: Entity) = send(entity, Command.DimDown)

    /** Press-and-hold start; on the cloud path it is sent as a single dim-up step. */
    fun dimStart(entity: Entity) = send(entity, Command.DimStart)

    /** Press-and-hold end; dropped on the cloud path. */
    fun dimStop(entity: Entity) = send(entity, Command.DimStop)

    /** Applies the optimistic state, sends the command, and re-reads the controller 500 ms later. */
    private fun send(entity: Entity, requested: Command) {
        // With no matching card, the command goes out on the LAN settings: LAN window, no cloud
        // check and the entity unrouted.
        val dc = _state.value.devices.find { it.device.id == entity.deviceId }
        // A cloud-path controller that reads unreachable gets a message instead of the command.
        if (dc?.path == ControllerPath.CLOUD && !dc.reachable) {
            _state.update { it.copy(message = context.getString(R.string.controller_offline_cloud)) }
            return
        }
        val dispatch = if (dc?.path == ControllerPath.CLOUD) {
            when (requested) {
                Command.DimStart -> Command.DimUp
                // Returns from [send] itself: a dim-stop on the cloud path sets no override and
                // sends nothing.
                Command.DimStop -> return
                else -> requested
            }
        } else {
            requested
        }
        // Cloud commands get a longer optimistic window than LAN commands.
        val till = if (dc?.path == ControllerPath.CLOUD) OPTIMISTIC_TTL_CLOUD_MS else OPTIMISTIC_TTL_MS

        // Keyed by eid. The display is rebuilt now and again once the window ends, so an expired
        // override disappears even if no fresh read arrives.
        applyOptimistic(entity, dispatch)?.let { predicted ->
            optimistic[entity.eid] = Override(predicted, System.currentTimeMillis() + till)
            rebuild()
            viewModelScope.launch {
                delay(till)
                rebuild()
            }
        }

        viewModelScope.launch {
            val result = entityRepository.sendCommand(routed(entity, dc), dispatch)
            // A command the controller did not accept is treated like a failed one: the prediction
            // is withdrawn and a message shown.
            if (result is DataResult.Failure || (result is DataResult.Success && !result.data.accepted)) {
                optimistic.remove(entity.eid)
                rebuild()
                _state.update { it.copy(message = context.getString(R.string.error_cmd_unreachable, entity.name)) }
                return@launch
            }
            // Let the mechanism settle, then read the result.
            delay(CONFIRM_NUDGE_MS)
            // Calls [fetchDevice] directly rather than [pollOnce], so the confirming read is not
            // skipped while a tick read is in flight.
            fetchDevice(entity.deviceId)
        }
    }

    /**
     * Fills in the entity's cloud id from [cloudEntityIds] when the controller has a cloud link,
     * and on the cloud path addresses the command to the controller's cloud id.
     */
    private fun routed(entity: Entity, dc: DeviceControl?): Entity {
        if (dc == null) return entity
        val cloudId = dc.cloudId ?: return entity
        val uid = entity.cloudId
            ?: entity.uid?.let { cloudEntityIds[entity.deviceId]?.get(it) }
        val routedEntity = if (uid != null && entity.cloudId == null) entity.copy(cloudId = uid) else entity
        // Only the cloud path with a known cloud entity id readdresses the command to the
        // controller's cloud id. Otherwise the entity keeps its device id, with any cloud id
        // filled in.
        return if (dc.path == ControllerPath.CLOUD && routedEntity.cloudId != null) {
            routedEntity.copy(deviceId = cloudId)
        } else {
            routedEntity
        }
    }

    fun clearMessage() = _state.update { it.copy(message = null) }

    // ── Merging & overrides ─────────────────────────────────────────────────

    /** Recomputes the displayed entity lists = raw + still-live overrides. */
    internal fun rebuild() {
        _state.update { s ->
            s.copy(devices = s.devices.map { dc -> dc.copy(entities = overlay(dc.device.id)) })
        }
    }

    internal fun overlay(deviceId: String): List<Entity> {
        val raw = rawEntities[deviceId] ?: return emptyList()
        val now = System.currentTimeMillis()
        return raw.map { e ->
            val o = optimistic[e.eid]
            // Overrides count only until their expiry, even before the purge removes them.
            if (o != null && o.expiresAt > now) mergeOptimistic(e, o.entity) else e
        }
    }

    /** Drops overrides the fresh state has caught up with. */
    private fun reconcileOverrides(deviceId: String, fresh: List<Entity>) {
        // Only entities present in the fresh list are checked; overrides for absent entities stay
        // until they expire.
        for (e in fresh) {
            val o = optimistic[e.eid] ?: continue
            if (confirms(e, o.entity)) optimistic.remove(e.eid)
        }
    }

    /** Has fresh state caught up with the override? A moving cover counts as confirmed. */
    private fun confirms(fresh: Entity, override: Entity): Boolean {
        val ac = fresh.cover
        val oc = override.cover
        val al = fresh.light
        val ol = override.light
        return when {
            // The fresh cover being in motion confirms any prediction. Example: a predicted
            // STOPPED is dropped when the fresh state reports OPENING.
            ac != null && oc != null ->
                ac.movement == CoverMovement.OPENING || ac.movement == CoverMovement.CLOSING ||
                    ac.movement == oc.movement
            // Lights are confirmed on their on/off state alone; brightness is not compared.
            al != null && ol != null -> al.on == ol.on
            else -> true
        }
    }

    /** Overlays the predicted cover movement and light state on the fresh state. */
    private fun mergeOptimistic(fresh: Entity, override: Entity): Entity = fresh.copy(
        cover = fresh.cover?.let { value -> override.cover?.let { value.copy(movement = it.movement) } ?: value },
        light = fresh.light?.let { value ->
            override.light?.let { predicted ->
                value.copy(on = predicted.on, brightness = predicted.brightness ?: value.brightness)
            } ?: value
        },
    )

    /** Predicts the post-command state, or null when there is nothing to predict. */
    private fun applyOptimistic(entity: Entity, command: Command): Entity? = when (command) {
        Command.Open -> entity.cover?.let { entity.copy(cover = it.copy(movement = CoverMovement.OPENING)) }
        Command.Close -> entity.cover?.let { entity.copy(cover = it.copy(movement = CoverMovement.CLOSING)) }
        Command.Stop -> entity.cover?.let { entity.copy(cover = it.copy(movement = CoverMovement.STOPPED)) }
        is Command.SetPosition -> entity.cover?.let { c ->
            val opening = command.position > (c.position ?: 0)
            entity.copy(cover = c.copy(movement = if (opening) CoverMovement.OPENING else CoverMovement.CLOSING))
        }
        is Command.SetLight -> entity.light?.let { l ->
            entity.copy(light = l.copy(on = command.on, brightness = command.brightness ?: l.brightness))
        }
        // Dimming sets no predicted value.
        else -> null
    }

    // ── Settings persistence ────────────────────────────────────────────────

    fun setPositionSliderVisible(entity: Entity, visible: Boolean) {
        viewModelScope.launch { settings.setPositionSlider(entity.eid, visible) }
    }

    // ── Controller sites ────────────────────────────────────────────────────

    /**
     * Maps a card id to the id the controller is managed by: its cloud id on the cloud path,
     * otherwise the card id.
     */
    fun manageId(cardId: String): String {
        // A missing card, a non-cloud path or a cloud path without a cloud id all manage by the
        // card id.
        val card = _state.value.devices.firstOrNull { it.device.id == cardId } ?: return cardId
        return when (card.path) {
            ControllerPath.CLOUD -> card.cloudId ?: cardId
            else -> cardId
        }
    }

    // ── Entity management ───────────────────────────────────────────────────

    /** Applies config edits and re-reads the controller on success. */
    suspend fun saveConfig(entity: Entity, patch: DeviceEdit): Boolean {
        // An eid without ':' is used whole.
        val id = entity.eid.substringAfter(':') // strip the "<deviceId>:" prefix
        val ok = entityRepository.editDevice(manageId(entity.deviceId), id, patch) is DataResult.Success
        if (ok) fetchDevice(entity.deviceId)
        return ok
    }

    /** Re-pairs this entity's endpoint; true on success. */
    suspend fun repairNow(entity: Entity): Boolean {
        val manageId = manageId(entity.deviceId)
        val result = entityRepository.pairEndpoint(manageId, entity.eid.substringAfter(':'))
        return result is DataResult.Success
    }

    // ── Roof pairing (blind + its LED sharing the radio id) ─────────────────

    /** Stable key for the entity's roof pairing session. */
    fun roofPairKey(entity: Entity): String = "${manageId(entity.deviceId)}:${entity.eid.substringAfter(':')}"

    /**
     * Arms a roof pairing session for one entity. For a light, the target is the roof sharing its
     * radio id; a light without such a roof is flagged as such.
     */
    fun roofPairAttach(entity: Entity) {
        val uid = entity.eid.substringAfter(':')
        // Only a light gets a roof target. The target id is the roof's own id, or the entity's own
        // id when there is none, and the flag is set only for a light with no roof.
        val target = if (entity.isLight) roofOf(entity) else null
        val manageId = manageId(entity.deviceId)
        roofPairing.attach(manageId, uid, target?.eid?.substringAfter(':') ?: uid, entity.isLight && target == null)
    }

    /** Starts the armed pairing session. */
    fun startRoofPairing() = roofPairing.start()

    /** Runs the test step again. */
    fun roofTestAgain() = roofPairing.testAgain()

    /** Answers whether the roof moved. */
    fun roofAnswer(moved: Boolean) = roofPairing.answer(moved)

    /** Restarts the pairing session. */
    fun roofPairAgain() = roofPairing.restart()

    /** Same controller and the same non-blank radio id, ignoring case. */
    private fun sameRadio(a: Entity, b: Entity): Boolean {
        if (a.deviceId != b.deviceId) return false
        // A missing or blank radio id never matches.
        val rf = a.rfId ?: return false
        return rf.isNotBlank() && rf.equals(b.rfId, ignoreCase = true)
    }

    /** The light sharing the roof's radio id, if any. */
    fun ledOf(roof: Entity): Entity? =
        rawEntities[roof.deviceId]?.firstOrNull { it.isLight && sameRadio(it, roof) }

    /** The roof awning sharing the light's radio id, if any. */
    private fun roofOf(led: Entity): Entity? =
        rawEntities[led.deviceId]?.firstOrNull {
            it.deviceClass == DeviceClass.ROOF_AWNING && sameRadio(it, led)
        }

    /**
     * Adds an LED light endpoint next to its roof, using the roof's radio id and group; true if
     * the light exists afterwards.
     */
    suspend fun addLedLight(roof: Entity): Boolean {
        // Without a radio id nothing is sent; an LED already present counts as success without a
        // call.
        val rf = roof.rfId?.takeIf { it.isNotBlank() } ?: return false
        if (ledOf(roof) != null) return true
        val manageId = manageId(roof.deviceId)
        val name = context.getString(R.string.led_default_name)
        val result = entityRepository.addEndpoint(
            deviceId = manageId,
            type = "led",
            name = name,
            rfId = rf,
            group = roof.group?.let { Integer.toHexString(it) },
            ofUid = roof.eid.substringAfter(':'),
        )
        fetchDevice(roof.deviceId)
        // Success also when the call failed but the fresh read shows the LED.
        return result is DataResult.Success || ledOf(roof) != null
    }

    /** Deletes [entity] on the controller and re-reads the list; surfaces a failure. */
    fun removeEntity(entity: Entity) {
        viewModelScope.launch {
            val manageId = manageId(entity.deviceId)
            val uid = entity.eid.substringAfter(':')
            val result = entityRepository.deleteDevice(manageId, uid)
            if (result is DataResult.Failure) {
                _state.update {
                    it.copy(message = context.getString(R.string.error_remove_failed, entity.name))
                }
            } else {
                // Hide the entity immediately: the controller may keep reporting it for a while.
                removedUntil[entity.eid] = System.currentTimeMillis() + REMOVED_HIDE_MS
                rawEntities[entity.deviceId]?.let { list ->
                    rawEntities[entity.deviceId] = list.filterNot { it.eid == entity.eid }
                }
                _state.update { s ->
                    s.copy(devices = s.devices.map {
                        if (it.device.id == entity.deviceId) it.copy(entities = overlay(entity.deviceId)) else it
                    })
                }
            }
            // Re-read after both outcomes.
            fetchDevice(entity.deviceId)
        }
    }

    /** Forgets the controller and drops its cached state. */
    fun remove(deviceId: String) {
        viewModelScope.launch {
            lanConnectivity.forget(deviceId)
            rawEntities.remove(deviceId)
            // Overrides belong to this controller when their eid prefix before ':' is its id.
            optimistic.keys.removeAll { it.substringBefore(':') == deviceId }
            _state.update { s -> s.copy(devices = s.devices.filterNot { it.device.id == deviceId }) }
        }
    }

    /** Adds a controller by host. */
    fun addManualController(host: String) {
        viewModelScope.launch { lanConnectivity.addManual(host) }
    }

    /** Renames a saved controller. */
    fun renameController(deviceId: String, name: String) {
        viewModelScope.launch {
            val device = _state.value.devices.firstOrNull { it.device.id == deviceId }?.device ?: return@launch
            localDevices.upsert(device.copy(name = name.trim()))
        }
    }

    /**
     * Changes a controller's address by hand — the recovery path when discovery can no longer
     * find the card at its stored address. The address is trimmed; an empty one or the card's
     * current one is ignored. The cached entities are dropped and the controller re-read.
     */
    fun changeControllerHost(deviceId: String, host: String) {
        viewModelScope.launch {
            val device = _state.value.devices.firstOrNull { it.device.id == deviceId }?.device ?: return@launch
            val address = host.trim()
            if (address.isEmpty() || address == device.host) return@launch
            localDevices.upsert(device.copy(host = address))
            lanConnectivity.changeHost(deviceId, address)
            // With no cached list, the next cloud-linked read starts the cloud read alongside the
            // LAN one.
            rawEntities.remove(deviceId)
            refresh(deviceId)
        }
    }

    override fun onCleared() {
        // Stops the discovery started in init.
        lanConnectivity.stop()
    }

    /**
     * Null entities mean the read failed; path is then null too.
     */
    internal data class Fetched(val entities: List<Entity>?, val path: ControllerPath?, val reachable: Boolean)

    /**
     * expiresAt is in epoch ms.
     */
    internal data class Override(val entity: Entity, val expiresAt: Long)

    internal companion object {
        /** Poll loop interval. */
        const val STATE_POLL_MS = 2_500L

        /** Minimum interval between tick fetches of a cloud-path controller. */
        const val CLOUD_POLL_MS = 4_000L

        /** Lifetime of an optimistic override for a LAN command. */
        const val OPTIMISTIC_TTL_MS = 3_500L

        /** Lifetime of an optimistic override for a cloud command. */
        const val OPTIMISTIC_TTL_CLOUD_MS = 7_000L

        /** How long a just-removed entity stays hidden from the list. */
        const val REMOVED_HIDE_MS = 20_000L

        /** Signal level poll interval. */
        const val SIGNAL_POLL_MS = 5_000L

        /** LAN read budget when the cloud read runs alongside it. */
        const val LAN_FIRST_WAIT_MS = 1_500L

        /** LAN read budget before a cloud-linked controller is marked off the LAN (see [lanDown]). */
        const val LAN_WAIT_MS = 4_000L

        /** Minimum interval between LAN probes of a controller marked off the LAN. */
        const val LAN_PROBE_MS = 10_000L

        /** Account list refresh interval while cloud-path controllers are shown. */
        const val ACCOUNT_POLL_CLOUD_MS = 8_000L

        /** Account list refresh interval otherwise. */
        const val ACCOUNT_POLL_MS = 20_000L

        /** Delay before re-reading a controller after a command. */
        const val CONFIRM_NUDGE_MS = 500L
    }
}

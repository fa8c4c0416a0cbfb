package si.caldetec.pergola.feature.sites

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.domain.model.DeviceClass
import si.caldetec.pergola.domain.model.Entity
import si.caldetec.pergola.domain.repository.EntityRepository
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError

/**
 * Onboarding of one new endpoint on a site, as an explicit step machine:
 *
 *  - **TYPE** — pick the endpoint type. The default name follows the picked
 *    type and stops following once typed by hand.
 *  - **DETAILS** — confirm the name; reveal the optional RF id / shade group.
 *    Owns the **single** `addEndpoint` call, guarded so a repeated tap can
 *    never create a second endpoint.
 *  - **PAIR** — the endpoint exists; pairing can be sent ([sendPair]) or run
 *    through the guided roof engine, skipped, or the add cancelled, which
 *    deletes the endpoint again.
 *  - **DONE** — confirmation screen.
 *
 * The progress is kept in the [SavedStateHandle] so it survives process death.
 */
@HiltViewModel
class AddEndpointViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val entityRepository: EntityRepository,
    private val savedState: SavedStateHandle,
) : ViewModel() {
    private val deviceId: String = savedState.get<String>("deviceId").orEmpty()
    // Device ids of cloud-hosted sites are UUIDs.
    private val viaCloud: Boolean = deviceId.matches(CLOUD_ID)

    /**
     * viaCloud is always derived from deviceId, never restored from saved state.
     */
    private val _state = MutableStateFlow(restore().copy(viaCloud = viaCloud))
    val state: StateFlow<AddEndpointUiState> = _state.asStateFlow()

    /** Names (trimmed, lowercased) already on the site; the default steps past them. */
    private var takenNames: Set<String> = emptySet()

    /** True while the name is the generated default. */
    private var nameIsDefault = false

    private var createJob: Job? = null
    private var pairJob: Job? = null
    private var cancelJob: Job? = null

    /** Guided pairing engine for the roof flow. */
    private val roofPairing = RoofPairingEngine(viewModelScope, entityRepository)
    val roofPair: StateFlow<RoofPairState> = roofPairing.state

    /**
     * Initializers and init blocks run in textual order, so this block must stay below
     * roofPairing. bindRoofPairing here reattaches the engine after a restore.
     */
    init {
        bindRoofPairing()
        // Load the names already on the site and refresh a default name.
        viewModelScope.launch {
            endpoints()?.map { it.name.trim().lowercase() }?.toSet()?.let { names ->
                takenNames = names
                val s = _state.value
                val type = s.type
                // nameIsDefault is not saved, so after a restore this refresh does not run; it
                // only corrects a default chosen before the names arrived. A failed listing leaves
                // takenNames empty.
                if (nameIsDefault && type != null && s.createdUid == null) {
                    _state.update { it.copy(name = defaultName(type)) }
                    persist()
                }
            }
        }
        // Keep the engine's failure count and finish once pairing succeeded.
        viewModelScope.launch {
            roofPairing.state.collect { rs ->
                if (rs.key == null) return@collect
                savedState[KEY_PAIR_FAILURES] = rs.failures
                // Only at PAIR, so a late SUCCESS cannot undo a skip or a cancel.
                if (rs.step == RoofPairStep.SUCCESS && _state.value.step == AddStep.PAIR) {
                    _state.update { it.copy(step = AddStep.DONE, paired = true, verified = true, error = null) }
                    persist()
                }
            }
        }
    }

    /** Reattaches the pairing engine to the created endpoint while the roof
     *  flow is at the PAIR step (also after a restore). */
    private fun bindRoofPairing() {
        val s = _state.value
        val createdUid = s.createdUid ?: return
        if (s.roofFlow && s.step == AddStep.PAIR) {
            roofPairing.attach(
                deviceId = deviceId,
                pairUid = createdUid,
                light = s.type == EndpointType.LED,
                failures = savedState.get<Int>(KEY_PAIR_FAILURES) ?: 0,
            )
        }
    }

    /** Starts guided pairing. Marks pairing as tried, so closing asks for
     *  confirmation instead of cancelling right away. */
    fun startRoofPairing() {
        // Ignored while a cancel is running.
        if (_state.value.cancelling) return
        savedState[KEY_PAIR_TRIED] = true
        roofPairing.start()
    }

    /** Repeats the guided test. */
    fun roofTestAgain() = roofPairing.testAgain()

    /** The answer to the guided test's "moved?" question. */
    fun roofAnswer(moved: Boolean) = roofPairing.answer(moved)

    private fun restore(): AddEndpointUiState {
        val type = savedState.get<String>(KEY_TYPE)?.let { raw ->
            EndpointType.entries.firstOrNull { it.name == raw }
        }
        val createdUid = savedState.get<String>(KEY_UID)
        val savedStep = savedState.get<String>(KEY_STEP)
            ?.let { raw -> AddStep.entries.firstOrNull { it.name == raw } }
        // A saved PAIR or DONE without a created uid, as after a completed cancel, falls back to
        // TYPE, or DETAILS when that was saved with a type.
        val step = when {
            // The endpoint exists: resume at PAIR, or at DONE when already finished.
            createdUid != null ->
                if (savedStep == AddStep.DONE) AddStep.DONE else AddStep.PAIR
            // No type chosen yet → the picker, whatever was saved.
            type == null -> AddStep.TYPE
            savedStep == AddStep.DETAILS -> AddStep.DETAILS
            else -> AddStep.TYPE
        }
        // creating, pairing, cancelling, confirmCancel and cancelled are not read back, so they
        // start from their declared defaults. error is recomputed, never restored.
        return AddEndpointUiState(
            step = step,
            type = type,
            name = savedState.get<String>(KEY_NAME).orEmpty(),
            showAdvanced = savedState.get<Boolean>(KEY_ADVANCED) ?: false,
            rfId = savedState.get<String>(KEY_RF).orEmpty(),
            group = savedState.get<String>(KEY_GROUP).orEmpty(),
            createdUid = createdUid,
            createdLedUid = savedState.get<String>(KEY_LED_UID),
            paired = savedState.get<Boolean>(KEY_PAIRED) ?: false,
            verified = savedState.get<Boolean>(KEY_VERIFIED) ?: false,
            roofHasLed = savedState.get<Boolean>(KEY_ROOF_LED) ?: true,
            ledCleanupFailed = savedState.get<Boolean>(KEY_LED_CLEANUP) ?: false,
            error = if (deviceId.isBlank()) context.getString(R.string.add_error_no_controller) else null,
        )
    }

    /**
     * Writes everything restore reads except the transient flags and the error. confirmCancel is
     * not written, so it does not survive process death.
     */
    private fun persist() {
        val s = _state.value
        savedState[KEY_STEP] = s.step.name
        savedState[KEY_TYPE] = s.type?.name
        savedState[KEY_NAME] = s.name
        savedState[KEY_ADVANCED] = s.showAdvanced
        savedState[KEY_RF] = s.rfId
        savedState[KEY_GROUP] = s.group
        savedState[KEY_UID] = s.createdUid
        savedState[KEY_LED_UID] = s.createdLedUid
        savedState[KEY_PAIRED] = s.paired
        savedState[KEY_VERIFIED] = s.verified
        savedState[KEY_ROOF_LED] = s.roofHasLed
        savedState[KEY_LED_CLEANUP] = s.ledCleanupFailed
    }

    private fun mutate(block: (AddEndpointUiState) -> AddEndpointUiState) {
        _state.update(block)
        persist()
    }

    // --- TYPE step -----------------------------------------------------------

    fun selectType(type: EndpointType) = _state.update { s ->
        if (s.step != AddStep.TYPE) return@update s
        // Follow the type only while the name is still the default (or empty);
        // anything else is the user's own typing.
        val follow = s.name.isBlank() ||
            nameIsDefault || s.name == s.type?.let { context.getString(it.labelRes) }
        // Set here only; it is cleared by setName, including when the user types the label by
        // hand.
        if (follow) nameIsDefault = true
        s.copy(
            type = type,
            name = if (follow) defaultName(type) else s.name,
            error = null,
        )
    }.also { persist() }

    /** Type label, or "<label> 2"/"<label> 3"/… when that name is already on
     *  the site, so the default never collides with existing endpoints. */
    private fun defaultName(type: EndpointType): String {
        val base = context.getString(type.labelRes)
        // Case-insensitive. For example, with takenNames {"roof", "roof 2"} a label "Roof" gives
        // "Roof 3". The loop ends because the set is finite.
        if (base.lowercase() !in takenNames) return base
        var n = 2
        while ("$base $n".lowercase() in takenNames) n++
        return "$base $n"
    }

    // --- DETAILS step --------------------------------------------------------

    fun setName(name: String) {
        nameIsDefault = false
        mutate { it.copy(name = name, error = null) }
    }

    fun setShowAdvanced(show: Boolean) = mutate { it.copy(showAdvanced = show) }

    fun setRfId(hex: String) = mutate { it.copy(rfId = hex, error = null) }

    fun setGroup(hex: String) = mutate { it.copy(group = hex, error = null) }

    /** Whether the roof has an LED; ignored once the endpoint was created. */
    fun setRoofHasLed(hasLed: Boolean) = _state.update { s ->
        if (s.createdUid != null) return@update s
        // Locked once created, since the add already decided whether a light was included.
        s.copy(roofHasLed = hasLed)
    }.also { persist() }

    fun toDetails() {
        val s = _state.value
        if (s.step != AddStep.TYPE || s.type == null) return
        _state.update { it.copy(step = AddStep.DETAILS, error = null) }
        persist()
    }

    fun back(): Boolean {
        val s = _state.value
        // Returns true when the view must not pop: work is in flight, or the
        // step change was handled here.
        return when {
            // A busy engine also blocks back, so a running guided test is not left half done.
            s.creating || s.pairing || s.cancelling || roofPairing.state.value.busy -> true
            else -> when (s.step) {
                AddStep.TYPE -> false
                AddStep.DETAILS -> {
                    _state.update { it.copy(step = AddStep.TYPE, error = null) }
                    persist()
                    true
                }
                // PAIR-step back cancels the add, exactly like close.
                AddStep.PAIR -> { requestCancel(); true }
                AddStep.DONE -> false
            }
        }
    }

    /**
     * Screen close intent. Returns true when the view must NOT pop directly:
     *  - busy: an add, pairing or cancel is in flight;
     *  - PAIR step: an endpoint exists, so closing goes through the cancel.
     * Everything else pops directly.
     */
    fun close(): Boolean {
        val s = _state.value
        if (s.creating || s.pairing || s.cancelling || roofPairing.state.value.busy) return true
        // Before PAIR no endpoint exists, so the view pops without cleanup.
        if (s.step != AddStep.PAIR) return false
        requestCancel()
        return true
    }

    /**
     * Shows the cancel confirmation once pairing was tried, failed before or
     * is under way in the engine; otherwise cancels right away.
     */
    private fun requestCancel() {
        val rs = roofPairing.state.value
        // Tried is saved and never cleared here, so after one attempt every close asks first. An
        // engine that is attached and out of IDLE also counts.
        val tried = savedState.get<Boolean>(KEY_PAIR_TRIED) == true ||
            (rs.key != null && rs.step != RoofPairStep.IDLE)
        if (tried || rs.failures > 0) _state.update { it.copy(confirmCancel = true) }.also { persist() }
        else cancelAdd()
    }

    fun dismissCancel() = _state.update { it.copy(confirmCancel = false) }.also { persist() }

    // --- PAIR step: cancel / undo --------------------------------------------

    /**
     * Deletes the just-created endpoint together with its LED companions (the
     * created LED uid and, for a roof, new lights sharing its RF id), then
     * reports [AddEndpointUiState.cancelled]. Any failed delete keeps the
     * endpoint and shows an error, so the user can cancel again.
     */
    fun cancelAdd() {
        val s = _state.value
        // cancelling is set before the launch, so a second tap returns here even before the job
        // starts.
        if (s.step != AddStep.PAIR || s.cancelling || s.creating || s.pairing ||
            roofPairing.state.value.busy) return
        if (cancelJob?.isActive == true) return
        // Without a created endpoint there is nothing to delete; the screen is simply reported as
        // cancelled.
        val uid = s.createdUid ?: run {
            _state.update { it.copy(confirmCancel = false, cancelled = true) }.also { persist() }
            return
        }
        _state.update { it.copy(confirmCancel = false, cancelling = true, error = null) }
        cancelJob = viewModelScope.launch {
            val listed = endpoints()
            // Built from s, the snapshot taken before the launch. If the listing fails, only
            // createdLedUid is deleted. The RF id match is case-insensitive and skips the endpoint
            // itself.
            val companionUids = buildSet {
                s.createdLedUid?.let { add(it) }
                val preAddIds = uidsBefore()
                val created = listed?.firstOrNull { it.uid == uid }
                val createdRfId = created?.rfId
                if (s.type == EndpointType.ROOF && preAddIds != null && createdRfId != null) {
                    listed.orEmpty().forEach { e ->
                        val euid = e.uid ?: return@forEach
                        if (euid !in preAddIds && euid != uid && e.deviceClass == DeviceClass.LIGHT &&
                            createdRfId.equals(e.rfId, ignoreCase = true)
                        ) add(euid)
                    }
                }
            }
            // Companions first; the endpoint itself only when all of them are gone.
            var ok = true
            // Every companion is tried even after one fails; the endpoint stays so a later cancel
            // can retry.
            companionUids.forEach { companionUid ->
                if (!removeEndpoint(companionUid)) ok = false
            }
            if (ok) ok = removeEndpoint(uid)
            if (ok) {
                _state.update {
                    it.copy(
                        createdUid = null,
                        createdLedUid = null,
                        cancelling = false,
                        cancelled = true,
                        error = null,
                    )
                }
                persist()
            } else {
                // Not persisted: createdUid is kept, so after a restore the add resumes at PAIR.
                _state.update {
                    it.copy(cancelling = false, error = context.getString(R.string.add_cancel_failed))
                }
            }
        }
    }

    /** True when the delete succeeded or the endpoint is no longer listed. */
    private suspend fun removeEndpoint(uid: String): Boolean {
        val result = entityRepository.deleteDevice(deviceId, uid)
        // A failed delete that still took effect counts as done. If the follow-up listing fails,
        // the result is false.
        return result is DataResult.Success || endpoints()?.none { it.uid == uid } == true
    }

    // --- the single commit ---------------------------------------------------

    fun createEndpoint() {
        val s = _state.value
        // creating is set synchronously before the launch, so repeated taps return here.
        if (s.step != AddStep.DETAILS || s.creating) return
        if (createJob?.isActive == true) return
        // A created endpoint must never be created twice by a stale call.
        if (s.createdUid != null) return
        val type = s.type ?: return
        if (deviceId.isBlank()) {
            _state.update { it.copy(error = context.getString(R.string.add_error_no_controller)) }
            return
        }
        val name = s.name.trim()
        if (name.isBlank()) {
            _state.update { it.copy(error = context.getString(R.string.error_give_name)) }
            return
        }
        _state.update { it.copy(creating = true, error = null) }
        createJob = viewModelScope.launch {
            // Cloud-flow sites take no advanced fields; blank ones are omitted.
            val rfId = if (s.showAdvanced && !viaCloud) s.rfId.trim().ifBlank { null } else null
            val group =
                if (s.showAdvanced && !viaCloud && type == EndpointType.SHADE) s.group.trim().ifBlank { null } else null
            // A roof without LED is added without one.
            val withLight = !(type == EndpointType.ROOF && !s.roofHasLed)

            var ledUid: String? = null
            var ledCleanupFailed = false
            // Snapshot of the uids before the add, taken once per add.
            if (uidsBefore() == null) {
                endpoints()?.let { pre -> saveUidsBefore(pre.mapNotNull { it.uid }) }
            }
            var failure: PergolaError? = null
            val add = entityRepository.addEndpoint(
                deviceId = deviceId,
                type = type.wire,
                name = name,
                rfId = rfId,
                group = group,
                withLed = withLight,
            )
            // The endpoint uid comes from the reply; on a failure the add may still have been
            // applied, so a new entity is adopted instead. failure is set only when a pre-add
            // snapshot exists, so without one the error code is dropped and the generic message
            // shows.
            val uid = when (add) {
                is DataResult.Success -> {
                    ledUid = add.data.ledUid
                    // An LED created although none was wanted is left behind.
                    ledCleanupFailed = !withLight && ledUid != null
                    add.data.uid
                }
                is DataResult.Failure -> {
                    // The add may still have been applied: adopt a new endpoint
                    // with this name and type, and without a wanted LED remove
                    // new lights sharing its RF id.
                    val pre = uidsBefore()
                    if (pre != null) {
                        failure = add.error
                        val current = endpoints().orEmpty()
                        // Matches the trimmed name exactly (case-sensitive) and the type's device
                        // class, among uids absent from the snapshot; the first match wins.
                        val adopted = current.firstOrNull { entity ->
                            entity.uid != null && entity.uid !in pre &&
                                entity.name == name && entity.deviceClass == type.deviceClass
                        }
                        // Only runs when no light was wanted. A light the reply never named stays
                        // unknown here, so createdLedUid remains null on an adopted endpoint.
                        if (adopted != null && !withLight) {
                            val newLights = current.filter { entity ->
                                val euid = entity.uid ?: return@filter false
                                euid !in pre &&
                                    entity.deviceClass == DeviceClass.LIGHT &&
                                    adopted.rfId != null &&
                                    adopted.rfId.equals(entity.rfId, ignoreCase = true)
                            }
                            newLights.forEach { light ->
                                val existingUid = light.uid ?: return@forEach
                                val result = entityRepository.deleteDevice(deviceId, existingUid)
                                // Delete attempts continue after a failure; any one failing only
                                // sets the flag, and the endpoint is still adopted.
                                if (result !is DataResult.Success) ledCleanupFailed = true
                            }
                        }
                        adopted?.uid
                    } else null
                }
            }

            // An adopted endpoint moves to PAIR with the error cleared, even though the add call
            // failed.
            when {
                uid != null -> {
                    // The endpoint exists: from here pairing may be sent,
                    // retried or skipped, and cancel deletes it again.
                    _state.update {
                        it.copy(
                            step = AddStep.PAIR,
                            creating = false,
                            createdUid = uid,
                            createdLedUid = ledUid,
                            ledCleanupFailed = ledCleanupFailed,
                            error = null,
                        )
                    }
                    persist()
                    // Runs after the state holds createdUid and PAIR, which attach needs; in the
                    // roof flow the engine starts here on a fresh add.
                    bindRoofPairing()
                }
                else -> {
                    // Nothing was created: the user can fix the input and retry.
                    _state.update {
                        // The error is not persisted; createdUid stays null, so createEndpoint can
                        // run again.
                        it.copy(creating = false, error = addFailureText(failure))
                    }
                }
            }
        }
    }

    /** Message for a failed add by API error code; anything else gets the
     *  generic one. */
    private fun addFailureText(error: PergolaError?): String = context.getString(
        when ((error as? PergolaError.Api)?.code) {
            "full" -> R.string.error_controller_full
            "device_offline" -> R.string.error_controller_offline
            "firmware_too_old" -> R.string.error_controller_fw_old
            else -> R.string.error_add_failed
        },
    )

    // --- PAIR step -----------------------------------------------------------

    /** The uids present before the add, kept to tell new entities apart. */
    private fun uidsBefore(): Set<String>? =
        savedState.get<ArrayList<String>>(KEY_UIDS_BEFORE)?.toSet()

    private fun saveUidsBefore(uids: List<String>) {
        // Stored as ArrayList because a Bundle-backed SavedStateHandle takes ArrayList<String> but
        // not a Set.
        savedState[KEY_UIDS_BEFORE] = ArrayList(uids)
    }

    /** The controller's entities; null on failure. */
    private suspend fun endpoints(): List<Entity>? =
        (entityRepository.listDeviceEntities(deviceId) as? DataResult.Success)?.data

    /** Sends the pairing command for the created endpoint (not in the roof flow). */
    fun sendPair() {
        val s = _state.value
        val uid = s.createdUid ?: return
        // The roof flow pairs through the engine.
        if (s.roofFlow) return
        if (s.step != AddStep.PAIR || s.pairing || s.cancelling) return
        if (pairJob?.isActive == true) return
        // Marked before the call, so a close after a failed attempt asks for confirmation.
        savedState[KEY_PAIR_TRIED] = true
        _state.update { it.copy(pairing = true, error = null) }
        pairJob = viewModelScope.launch {
            when (entityRepository.pairEndpoint(deviceId, uid)) {
                is DataResult.Success -> {
                    _state.update {
                        // verified is left as it was; only the guided roof test sets it.
                        it.copy(step = AddStep.DONE, pairing = false, paired = true, error = null)
                    }
                    persist()
                }
                is DataResult.Failure -> _state.update {
                    it.copy(pairing = false, error = context.getString(R.string.error_pair_failed))
                }
            }
        }
    }

    /** Finishes without pairing; the endpoint stays created. */
    fun skipPair() {
        val s = _state.value
        // No roofFlow check: skipping works in both flows, but not while the engine is busy.
        if (s.step != AddStep.PAIR || s.pairing || s.cancelling || roofPairing.state.value.busy) return
        _state.update { it.copy(step = AddStep.DONE, paired = false, verified = false, error = null) }
        persist()
    }

    private companion object {
        const val KEY_STEP = "add_step"
        const val KEY_TYPE = "add_type"
        const val KEY_NAME = "add_name"
        const val KEY_ADVANCED = "add_advanced"
        const val KEY_RF = "add_rf"
        const val KEY_GROUP = "add_group"
        const val KEY_UID = "add_uid"
        const val KEY_LED_UID = "add_led_uid"
        const val KEY_PAIRED = "add_paired"
        const val KEY_VERIFIED = "add_verified"
        const val KEY_ROOF_LED = "add_roof_led"
        const val KEY_LED_CLEANUP = "add_led_cleanup"
        const val KEY_PAIR_FAILURES = "add_pair_failures"
        /** Set once pairing was started; makes closing ask for confirmation. */
        const val KEY_PAIR_TRIED = "add_pair_tried"
        /** The uids present before the add. */
        const val KEY_UIDS_BEFORE = "add_uids_before"

        // Device ids of cloud-hosted sites are UUIDs.
        val CLOUD_ID = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
    }
}

/*
 * Keeps per-site and per-device entity lists in memory, fills them from the network, and routes
 * device operations to a LAN transport when one is offered, otherwise to the cloud. Observing a
 * site refreshes its list and starts one background stream job per site, which keeps the list
 * current until sign-out. Commands first write a predicted state into whichever cache holds the
 * entity, then either restore the prior state on rejection or schedule a reconcile if nothing
 * replaces the prediction in time. Cloud commands that return an id are tracked in a pending map
 * and settled by outcome, poll or timeout, with each outcome published on a shared flow. Signing
 * out cancels the stream and timeout jobs and empties every cache.
 */
package si.caldetec.pergola.data.repository

import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import si.caldetec.pergola.domain.model.AddedEndpoint
import si.caldetec.pergola.domain.model.Command
import si.caldetec.pergola.domain.model.CommandAck
import si.caldetec.pergola.domain.model.CommandOutcome
import si.caldetec.pergola.domain.model.CommandProgress
import si.caldetec.pergola.domain.model.ControllerInfo
import si.caldetec.pergola.domain.model.CoverMovement
import si.caldetec.pergola.domain.model.CoverState
import si.caldetec.pergola.domain.model.DeviceClass
import si.caldetec.pergola.domain.model.DeviceEdit
import si.caldetec.pergola.domain.model.Entity
import si.caldetec.pergola.domain.model.EntityType
import si.caldetec.pergola.domain.model.LightState
import si.caldetec.pergola.domain.model.PairStatus
import si.caldetec.pergola.domain.model.PairTestResult
import si.caldetec.pergola.domain.model.StreamStatus
import si.caldetec.pergola.domain.model.WifiSignal
import si.caldetec.pergola.domain.repository.AuthRepository
import si.caldetec.pergola.domain.repository.AuthState
import si.caldetec.pergola.domain.repository.EntityRepository
import si.caldetec.pergola.domain.transport.EntityTransport
import si.caldetec.pergola.domain.transport.TransportResolver
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError
import si.caldetec.pergola.network.realtime.CloudStreamClient

/**
 * Entity repository:
 *
 *  - an in-memory StateFlow cache per cloud site or local device,
 *    filled from the network;
 *  - a site's cache is kept live by the cloud stream once observed;
 *  - writes apply optimistically to the cache and are reverted when
 *    rejected, or reconciled when the change isn't confirmed in time;
 *    cloud commands are tracked by id until their outcome is known.
 */
@Singleton
class EntityRepositoryImpl @Inject constructor(
    internal val resolver: TransportResolver,
    internal val cloudStreamClient: CloudStreamClient,
    private val authRepository: AuthRepository,
    private val appScope: CoroutineScope,
) : EntityRepository {

    /** Cache scope: a cloud site or a local device. */
    private sealed interface ScopeKey {
        data class Site(val id: String) : ScopeKey
        data class Device(val id: String) : ScopeKey
    }

    /** A cloud command awaiting its outcome. */
    private data class Pending(val eid: String, val timeoutJob: Job)

    /**
     * One flow per scope, created on first use; a site and a device are separate keys even when
     * they hold the same entities.
     */
    private val caches = ConcurrentHashMap<ScopeKey, MutableStateFlow<List<Entity>>>()
    private fun cacheFor(key: ScopeKey): MutableStateFlow<List<Entity>> =
        caches.getOrPut(key) { MutableStateFlow(emptyList()) }

    internal fun cacheForSite(siteId: String) = cacheFor(ScopeKey.Site(siteId))
    private fun cacheForDevice(deviceId: String) = cacheFor(ScopeKey.Device(deviceId))

    /**
     * Keyed by site id; an entry stays until clearSession, so a site's stream starts at most once
     * per session.
     */
    private val streamJobs = ConcurrentHashMap<String, Job>()

    /**
     * There is no replay, so outcomes emitted while nobody collects are lost, and tryEmit drops an
     * outcome when the 64 slots are full rather than suspending.
     */
    private val _commandOutcomes = MutableSharedFlow<CommandOutcome>(extraBufferCapacity = 64)

    /**
     * Keyed by cloud command id; removing an entry is what marks a command as settled.
     */
    private val pending = ConcurrentHashMap<String, Pending>()

    init {
        // Runs for the repository's whole lifetime, so every sign-out wipes the session state.
        appScope.launch {
            authRepository.authState.collect { state ->
                if (state is AuthState.SignedOut) clearSession()
            }
        }
    }

    /**
     * onStart runs for each new collector, so each one triggers a fresh fetch before receiving the
     * cached list; startStream makes repeat calls harmless.
     */
    override fun observeSiteEntities(siteId: String): Flow<List<Entity>> =
        cacheForSite(siteId).onStart {
            refreshEntities(siteId)
            startStream(siteId)
        }

    /**
     * Returns the client's single status flow, whatever site is passed.
     */
    override fun streamStatus(siteId: String): Flow<StreamStatus> = cloudStreamClient.status

    override suspend fun refreshEntities(siteId: String): DataResult<List<Entity>> {
        val result = resolver.cloud().listEntities(siteId)
        // A failed fetch leaves the cache as it was, so observers keep the last good list.
        if (result is DataResult.Success) cacheForSite(siteId).value = result.data
        return result
    }

    /**
     * Tries LAN first and falls through on any non-success; the cloud is only asked when the id
     * matches UUID_PATTERN.
     */
    override suspend fun listDeviceEntities(deviceId: String): DataResult<List<Entity>> {
        resolver.lanCandidate(deviceId)?.let { lan ->
            val result = lan.listDeviceEntities(deviceId)
            if (result is DataResult.Success) {
                cacheForDevice(deviceId).value = result.data
                return result
            }
        }
        // Only cloud (uuid) ids can fall back to the cloud.
        if (!deviceId.isCloudId()) return DataResult.Failure(PergolaError.Unreachable())
        val result = resolver.cloud().listDeviceEntities(deviceId)
        if (result is DataResult.Success) cacheForDevice(deviceId).value = result.data
        return result
    }

    /** Cloud device ids are uuids. */
    private fun String.isCloudId(): Boolean = matches(UUID_PATTERN)

    private fun startStream(siteId: String) {
        // Later observers of the same site reuse the running stream; computeIfAbsent launches it
        // once even when two observers start together.
        streamJobs.computeIfAbsent(siteId) { appScope.launch {
            // Stream events are reduced into the site cache; each (re)connect refreshes it.
            launch { observeStateEvents(siteId) }
            launch { collectStreamStatus(siteId) }
            // A periodic full refresh backstops whatever events the stream misses.
            launch {
                while (true) {
                    // Repeats every 60 s until the stream job is cancelled; delay is the
                    // cancellation point.
                    delay(60_000)
                    refreshEntities(siteId)
                }
            }
        } }
    }

    override suspend fun sendCommand(entity: Entity, command: Command): DataResult<CommandAck> {
        // Find the cache scope the entity belongs to for the timeout refresh.
        val entry = caches.entries.firstOrNull { entity.eid in it.value.value.map { e -> e.eid } }
        val ownerKey = entry?.key
        // Snapshot taken before the prediction is written, so it is the state to restore on
        // rejection.
        val confirmed = entry?.value?.value?.firstOrNull { it.eid == entity.eid }

        val predicted = applyOptimistic(entity, command)
        if (predicted != null && entry != null) {
            entry.value.update { list -> list.map { if (it.eid == entity.eid) predicted else it } }
        }

        val result = resolver.resolve(entity.deviceId).sendCommand(entity, command)
        // Both a transport failure and an explicit refusal count as rejected.
        val rejected = result is DataResult.Failure ||
            (result is DataResult.Success && !result.data.accepted)

        // With no snapshot there is nothing to restore, so a rejected prediction stays until the
        // next refresh or stream update.
        if (rejected && confirmed != null && entry != null) {
            // Rejected: restore the last-seen state.
            entry.value.update { list -> list.map { if (it.eid == entity.eid) confirmed else it } }
        } else if (!rejected && predicted != null && ownerKey != null) {
            // Only commands that produced a prediction are watched; a null prediction needs no
            // confirmation.
            scheduleConfirmTimeout(ownerKey, entity.eid, predicted)
        }
        // Cloud commands carry an id: track it until the outcome is known.
        if (result is DataResult.Success) {
            result.data.cmdId?.let { trackCloudCommand(it, entity.eid) }
        }
        return result
    }

    private fun scheduleConfirmTimeout(key: ScopeKey, eid: String, predicted: Entity) {
        appScope.launch {
            delay(CONFIRM_TIMEOUT_MS)
            val current = caches[key]?.value?.firstOrNull { it.eid == eid }
            // Data-class equality: if the stream or a refresh has written any other value
            // meanwhile, the change is taken as confirmed and no reconcile runs.
            if (current == predicted) reconcile(key)
        }
    }

    private suspend fun reconcile(key: ScopeKey) {
        when (key) {
            is ScopeKey.Site -> refreshEntities(key.id)
            is ScopeKey.Device -> listDeviceEntities(key.id)
        }
    }

    override fun commandOutcomes(): Flow<CommandOutcome> = _commandOutcomes.asSharedFlow()

    private fun trackCloudCommand(cmdId: String, eid: String) {
        // Replace any earlier tracking of the same command id.
        pending.remove(cmdId)?.timeoutJob?.cancel()
        val job = appScope.launch {
            delay(RESULT_TIMEOUT_MS)
            // After 12 s without an outcome the command is polled once and settled, as UNCERTAIN
            // if the status is still not terminal.
            if (pending.containsKey(cmdId)) backstopPoll(cmdId, settleIfPending = true)
        }
        pending[cmdId] = Pending(eid, job)
        _commandOutcomes.tryEmit(CommandOutcome(cmdId, eid, CommandProgress.ACCEPTED))
    }

    /** Settle a pending command and emit its outcome. */
    internal fun resolvePending(cmdId: String, progress: CommandProgress, detail: String? = null) {
        // remove is atomic, so only the first caller emits an outcome; later calls for the same id
        // return here.
        val pending = pending.remove(cmdId) ?: return
        pending.timeoutJob.cancel()
        _commandOutcomes.tryEmit(CommandOutcome(cmdId, pending.eid, progress, detail))
    }

    private suspend fun backstopPoll(cmdId: String, settleIfPending: Boolean) {
        if (!pending.containsKey(cmdId)) return
        // Only APPLIED and FAILED are terminal; any other progress value keeps the command pending
        // unless settleIfPending is set.
        when (val result = resolver.cloud().commandStatus(cmdId)) {
            is DataResult.Success -> when (result.data) {
                CommandProgress.APPLIED -> resolvePending(cmdId, CommandProgress.APPLIED)
                CommandProgress.FAILED -> resolvePending(cmdId, CommandProgress.FAILED)
                // Not terminal yet: settle as uncertain only when asked to.
                else -> if (settleIfPending) {
                    resolvePending(cmdId, CommandProgress.UNCERTAIN)
                }
            }
            is DataResult.Failure ->
                if (settleIfPending) resolvePending(cmdId, CommandProgress.UNCERTAIN)
        }
    }

    /** Re-check every pending command once. */
    internal fun repollPending() {
        // Copies the keys first, since polls launched here can remove entries while iterating.
        pending.keys.toList().forEach { cmdId ->
            appScope.launch { backstopPoll(cmdId, settleIfPending = false) }
        }
    }

    /**
     * Any LAN failure falls through to the cloud, with no uuid check here.
     */
    override suspend fun deviceSignal(deviceId: String): DataResult<WifiSignal> {
        resolver.lanCandidate(deviceId)?.let { lan ->
            val result = lan.deviceSignal(deviceId)
            if (result is DataResult.Success) return result
        }
        return resolver.cloud().deviceSignal(deviceId)
    }

    override suspend fun editDevice(
        deviceId: String,
        uid: String,
        edit: DeviceEdit,
    ): DataResult<Unit> = resolver.resolve(deviceId).editDevice(deviceId, uid, edit)

    override suspend fun deleteDevice(deviceId: String, uid: String): DataResult<Unit> =
        resolver.resolve(deviceId).deleteDevice(deviceId, uid)

    override suspend fun addEndpoint(
        deviceId: String,
        type: String,
        name: String,
        rfId: String?,
        group: String?,
        withLed: Boolean,
        ofUid: String?,
    ): DataResult<AddedEndpoint> {
        val transport = resolver.resolve(deviceId)
        // Passing withLed = true keeps any bundled LED endpoint; only unrequested LEDs are
        // removed.
        val added = transport.addEndpoint(deviceId, type, name, rfId, group, withLed, ofUid)
        // The add may bundle an LED endpoint that wasn't asked for:
        // delete it again, retrying a few times.
        if (added !is DataResult.Success || withLed) return added
        val ledUid = added.data.ledUid ?: return added
        // Three attempts with 400 ms between them, about 0.8 s of waiting beyond the calls
        // themselves.
        repeat(LED_CLEANUP_TRIES) { attempt ->
            if (attempt > 0) delay(LED_CLEANUP_RETRY_MS)
            if (transport.deleteDevice(deviceId, ledUid) is DataResult.Success) {
                // The returned ledUid is cleared so callers don't reference the deleted endpoint.
                return DataResult.Success(added.data.copy(ledUid = null))
            }
        }
        // Cleanup failed: the endpoint exists regardless, so the add is
        // still returned as is.
        return added
    }

    override suspend fun pairEndpoint(deviceId: String, uid: String): DataResult<Unit> =
        resolver.resolve(deviceId).pairEndpoint(deviceId, uid)

    override suspend fun pairStatus(deviceId: String): DataResult<PairStatus> {
        resolver.lanCandidate(deviceId)?.let { lan ->
            val result = lan.pairStatus(deviceId)
            // Unlike listDeviceEntities, only an Unreachable failure moves on to the cloud; any
            // other LAN answer, failures included, is returned as is.
            if (result !is DataResult.Failure || result.error !is PergolaError.Unreachable) {
                return result
            }
        }
        if (!deviceId.isCloudId()) return DataResult.Failure(PergolaError.Unreachable())
        return resolver.cloud().pairStatus(deviceId)
    }

    // Single-flight gate: only one pairing test runs at a time; a second
    // caller waits for the running one to finish.
    private val pairingTestLock = Mutex()

    /**
     * Running the test in appScope means cancelling the caller only cancels the await; the test
     * itself finishes, so the Stop or light-off steps still get sent.
     */
    override suspend fun pairingTest(deviceId: String, uid: String, light: Boolean) =
        appScope.async {
            pairingTestLock.withLock { runPairingTest(deviceId, uid, light) }
        }.await()

    /**
     * Exercise a freshly added endpoint so the owner can see it respond:
     * a cover opens, stops, closes and stops again; a light turns on and
     * off again.
     */
    private suspend fun runPairingTest(
        deviceId: String,
        uid: String,
        light: Boolean,
    ): PairTestResult {
        // NOT_LOCAL also covers the case where the cloud pair status reports Unreachable.
        if (!pairStatusReachable(deviceId)) return PairTestResult.NOT_LOCAL
        val lan = resolver.lan(deviceId)
        // For the LAN path this built entity is what the commands target; the cloud path replaces
        // it with the listed entity.
        var endpoint = Entity(
            eid = "$deviceId:$uid",
            deviceId = deviceId,
            uid = uid,
            type = if (light) EntityType.LIGHT else EntityType.COVER,
            deviceClass = if (light) DeviceClass.LIGHT else DeviceClass.ROOF_AWNING,
            name = "",
        )
        val target: EntityTransport
        if (lan != null) {
            target = lan
        } else {
            if (!deviceId.isCloudId()) return PairTestResult.NOT_LOCAL
            target = resolver.cloud()
            // The cloud may not list the new endpoint right away.
            var found: Entity? = null
            // Up to 8 listings, 1.5 s apart, so about 10.5 s of waiting before giving up.
            for (attempt in 0 until CLOUD_ENTITY_TRIES) {
                if (attempt > 0) delay(CLOUD_ENTITY_RETRY_MS)
                val result = target.listDeviceEntities(deviceId)
                found = if (result is DataResult.Success) {
                    // Only an entry with a cloudId counts, since the cloud command needs one.
                    result.data.firstOrNull { e -> e.uid == uid && e.cloudId != null }
                } else {
                    null
                }
                if (found != null) break
            }
            endpoint = found ?: return PairTestResult.NOT_LOCAL
        }

        // One test command with a timeout; true only when accepted.
        suspend fun send(command: Command): Boolean {
            // A call still running after 4 s yields null, which counts as not accepted.
            val result = withTimeoutOrNull(TEST_CMD_TIMEOUT_MS) {
                target.sendCommand(endpoint, command)
            }
            return result is DataResult.Success && result.data.accepted
        }

        if (!light) {
            val jogged = send(Command.Open)
            if (jogged) delay(JOG_MOVE_MS)
            // Stop is sent even when Open was refused, so any partial movement is halted; a failed
            // stop reports STOP_FAILED ahead of FAILED.
            if (!sendWithRetry { send(Command.Stop) }) return PairTestResult.STOP_FAILED
            if (!jogged) return PairTestResult.FAILED
            // The pause lets the motor settle between stopping and reversing.
            delay(JOG_SETTLE_MS)
            val close = send(Command.Close)
            if (close) delay(JOG_MOVE_MS)
            if (!sendWithRetry { send(Command.Stop) }) return PairTestResult.STOP_FAILED
            // Whole cover test when all commands are accepted: 1.5 s open, stop, 0.8 s settle, 1.5
            // s close, stop, about 3.8 s of waits.
            return if (close) PairTestResult.SENT else PairTestResult.FAILED
        }
        val blinked = send(Command.SetLight(on = true))
        if (blinked) delay(LIGHT_TEST_ON_MS)
        // The off command is retried even when the on command failed, so the light is left off
        // either way.
        val off = sendWithRetry { send(Command.SetLight(on = false)) }
        // SENT needs both halves; an accepted on with a failed off still reports FAILED.
        return if (blinked && off) PairTestResult.SENT else PairTestResult.FAILED
    }

    private companion object {
        const val JOG_MOVE_MS = 1_500L
        const val JOG_SETTLE_MS = 800L
        const val LIGHT_TEST_ON_MS = 2_000L
        /**
         * With 4 s per send timeout, five stop tries can take up to 5 × 4 s + 4 × 0.5 s = 22 s.
         */
        const val STOP_TRIES = 5
        const val STOP_RETRY_MS = 500L
        const val CLOUD_ENTITY_TRIES = 8
        const val CLOUD_ENTITY_RETRY_MS = 1_500L
        const val TEST_CMD_TIMEOUT_MS = 4_000L
        const val LED_CLEANUP_TRIES = 3
        const val LED_CLEANUP_RETRY_MS = 400L
        const val CONFIRM_TIMEOUT_MS = 6_000L
        const val RESULT_TIMEOUT_MS = 12_000L
        val UUID_PATTERN = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
    }

    private suspend fun pairStatusReachable(deviceId: String): Boolean {
        val status = pairStatus(deviceId)
        // Any result other than an Unreachable failure counts as reachable, including other
        // failures.
        return !(status is DataResult.Failure && status.error is PergolaError.Unreachable)
    }

    /** Runs [send] up to [STOP_TRIES] times until it succeeds. */
    private suspend fun sendWithRetry(send: suspend () -> Boolean): Boolean {
        // The first attempt runs immediately; later ones wait STOP_RETRY_MS first.
        repeat(STOP_TRIES) { attempt ->
            if (attempt > 0) delay(STOP_RETRY_MS)
            if (send()) return true
        }
        return false
    }

    override suspend fun changeWifi(deviceId: String, ssid: String, password: String) =
        resolver.resolve(deviceId).changeWifi(deviceId, ssid, password)

    override suspend fun reprovision(deviceId: String) =
        resolver.resolve(deviceId).reprovision(deviceId)

    override suspend fun saveMqtt(deviceId: String, host: String, port: Int, user: String, password: String?) =
        resolver.resolve(deviceId).saveMqtt(deviceId, host, port, user, password)

    override suspend fun controllerInfo(deviceId: String): DataResult<ControllerInfo> {
        resolver.lanCandidate(deviceId)?.let { lan ->
            val result = lan.controllerInfo(deviceId)
            if (result is DataResult.Success) return result
        }
        return resolver.cloud().controllerInfo(deviceId)
    }

    override suspend fun pair(entity: Entity, strategy: String): DataResult<Unit> =
        resolver.resolve(entity.deviceId).pairEndpoint(
            entity.deviceId,
            entity.uid ?: entity.eid.substringAfter(':'),
        )

    internal fun clearSession() {
        // Cancelling the stream job also cancels its child event, status and periodic refresh
        // coroutines.
        streamJobs.values.forEach(Job::cancel)
        streamJobs.clear()
        pending.values.forEach { it.timeoutJob.cancel() }
        pending.clear()
        // Emptied before removal so collectors holding the old flow see an empty list; later
        // observers get fresh flows from cacheFor.
        caches.values.forEach { it.value = emptyList() }
        caches.clear()
    }

    /**
     * Returns null for commands it doesn't model and for entities without the matching cover or
     * light state, which turns off both the optimistic write and the confirm timeout.
     */
    private fun applyOptimistic(entity: Entity, command: Command): Entity? = when (command) {
        Command.Open -> entity.withCover { it.copy(movement = CoverMovement.OPENING) }
        Command.Close -> entity.withCover { it.copy(movement = CoverMovement.CLOSING) }
        Command.Stop -> entity.withCover { it.copy(movement = CoverMovement.STOPPED) }
        is Command.SetPosition -> entity.withCover { cover ->
            cover.copy(
                movement = if (command.position > (cover.position ?: 0)) CoverMovement.OPENING
                else CoverMovement.CLOSING,
            )
        }
        is Command.SetLight -> entity.withLight { light ->
            light.copy(
                on = command.on,
                brightness = command.brightness ?: light.brightness,
                color = command.color ?: light.color,
            )
        }
        else -> null
    }

    private fun Entity.withCover(block: (CoverState) -> CoverState) =
        cover?.let { copy(cover = block(it)) }

    private fun Entity.withLight(block: (LightState) -> LightState) =
        light?.let { copy(light = block(it)) }

}

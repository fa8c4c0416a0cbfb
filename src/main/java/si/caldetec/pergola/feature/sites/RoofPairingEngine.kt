package si.caldetec.pergola.feature.sites

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import si.caldetec.pergola.domain.model.PairStatus
import si.caldetec.pergola.domain.model.PairTestResult
import si.caldetec.pergola.domain.repository.EntityRepository
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError

/**
 * The roof unit pairing flow, run in the given long-lived scope: a status preflight, the pairing send, a modelled
 * progress timeline of the pairing sequence (code/key, gap, stop, gap, stop again) aligned to the phases the device
 * reports, and finally a movement test.
 */
class RoofPairingEngine(
    private val scope: CoroutineScope,
    private val repository: EntityRepository,
) {
    private val _state = MutableStateFlow(RoofPairState())
    val state: StateFlow<RoofPairState> = _state.asStateFlow()

    private var job: Job? = null
    private var deviceId = ""
    private var pairUid = ""
    private var testUid = ""

    /** Attach a flow. Ignored while busy; starts in RETRY when earlier failures are passed in. */
    fun attach(
        deviceId: String,
        pairUid: String,
        testUid: String = pairUid,
        light: Boolean = false,
        failures: Int = 0,
    ) {
        val key = "$deviceId:$pairUid"
        val s = _state.value
        if (s.busy || (job?.isActive == true)) return
        // Re-attaching the same flow with the same test and light keeps its current state.
        if (s.key == key && this.testUid == testUid && s.light == light) return
        this.deviceId = deviceId
        this.pairUid = pairUid
        this.testUid = testUid
        _state.value = RoofPairState(key = key, light = light, step = if (failures > 0) RoofPairStep.RETRY else RoofPairStep.IDLE, failures = failures)
    }

    /** Start pairing for the attached flow: status preflight, pairing send, sequence tracking, then the movement test. */
    fun start() {
        if (_state.value.key == null || _state.value.busy || job?.isActive == true) return
        // This is captured before launch, so a failed attempt returns to RETRY only when earlier
        // failures exist.
        val retry = if (_state.value.failures > 0) RoofPairStep.RETRY else RoofPairStep.IDLE
        _state.update { it.copy(step = RoofPairStep.SENDING, stage = RoofSeqStage.CODE_KEY, guideProgress = 0f, overall = 0f, error = null) }
        job = scope.launch {
            // Preflight: an unreachable device fails before the pairing is sent.
            val preflight = withTimeoutOrNull(PREFLIGHT_TIMEOUT_MS) { repository.pairStatus(deviceId) }
            // A timeout or an Unreachable failure aborts. Any other preflight failure still sends
            // the pairing, untracked.
            if (preflight == null || (preflight is DataResult.Failure && preflight.error is PergolaError.Unreachable)) {
                _state.update { it.copy(step = retry, error = RoofPairError.NOT_LOCAL) }
                return@launch
            }
            val sent = repository.pairEndpoint(deviceId, pairUid)
            if (sent is DataResult.Failure) {
                _state.update { it.copy(step = retry, error = RoofPairError.PAIR_SEND) }
                return@launch
            }
            // Units that report pairing status get their phases tracked; the rest follow the modelled timing.
            val tracked = preflight is DataResult.Success && preflight.data?.supported == true
            runSequence(tracked)
            runTest()
        }
    }

    /** Repeat the movement test from the ASK or RETRY step. */
    fun testAgain() {
        if (_state.value.key == null || _state.value.busy || job?.isActive == true) return
        if (_state.value.step != RoofPairStep.ASK && _state.value.step != RoofPairStep.RETRY) return
        _state.update { it.copy(error = null) }
        // Only the test runs again; the pairing is not re-sent.
        job = scope.launch { runTest() }
    }

    /** The answer to "did the canopy move during the movement test?". Ignored outside the ASK step. */
    fun answer(moved: Boolean) {
        if (_state.value.step != RoofPairStep.ASK) return
        _state.update {
            if (moved) {
                it.copy(step = RoofPairStep.SUCCESS, error = null)
            } else {
                // Each "did not move" answer adds one failure, which later aborts also fall back
                // to.
                it.copy(step = RoofPairStep.RETRY, failures = it.failures + 1, error = null)
            }
        }
    }

    fun restart() {
        if (_state.value.busy || job?.isActive == true) return
        // Keeps key and light; everything else returns to RoofPairState defaults.
        _state.update { RoofPairState(key = it.key, light = it.light) }
    }

    /**
     * Track the pairing sequence on a modelled timeline of TOTAL_MS. The modelled time only moves forward; when
     * the device reports its phases, each report clamps it into the window of the reported phase. Tracking ends
     * when the device goes inactive after having been active, after FALLBACK_MS unless the device reported
     * activity within DEVICE_SILENT_MS, or at HARD_CAP_MS.
     */
    private suspend fun runSequence(tracked: Boolean) {
        val startedAt = SystemClock.elapsedRealtime()
        var lastTick = startedAt
        var seenActive = false
        var finished = false
        var lastPhaseAt = 0L
        var modelled = 0L
        var stopHold = HOLD_MS
        var timelineEnd = TOTAL_MS - 1
        var timelineEndAt = 0L
        var phase = 0
        var gaps = 0
        var stops = 0
        var stopStartedAt = 0L

        // Fold one status report into the timeline.
        fun sync(status: PairStatus) {
            val now = SystemClock.elapsedRealtime()
            if (!status.supported) return
            if (!status.active) {
                // Inactive ends tracking only once the device has been active, or when it is still
                // inactive 3000 ms after the start.
                if (seenActive || now - startedAt >= NEVER_ACTIVE_MS) finished = true
                return
            }
            seenActive = true
            lastPhaseAt = now
            // Count gaps and stops on phase changes; an early first stop with no gap before it uses the shorter hold.
            if (status.phase != phase) {
                if (status.phase == PHASE_GAP) gaps++
                if (status.phase == PHASE_STOP) {
                    stops++
                    stopStartedAt = now
                    // Only a first stop reached before any gap and within 6500 ms of the start
                    // switches the stop stage to the 5000 ms hold.
                    val earlyPanic = stops == 1 && gaps == 0 && now - startedAt < 6500L
                    if (earlyPanic) stopHold = LEGACY_HOLD_MS
                }
                phase = status.phase
            } else if (phase == PHASE_STOP && stops == 1 && now - stopStartedAt > stopHold + 1500) {
                // A stop that lasts well past its hold is taken as the second stop.
                stops = 2
                stopStartedAt = now
            }
            // Window of the reported phase: (start, end) on the modelled timeline.
            val window = when (phase) {
                PHASE_CODE_KEY -> 0L to HOLD_MS
                // Windows on the modelled timeline: code/key 0–6200, gap 6200–7100, stop
                // 7100–13300, gap 13300–14200, stop again 14200–20400.
                PHASE_STOP -> if (stops <= 1) GAP1_END to STOP1_END else GAP2_END to TOTAL_MS
                PHASE_GAP -> if (stops == 0) HOLD_MS to GAP1_END else STOP1_END to GAP2_END
                else -> return
            }
            // Ending 60 ms short keeps the modelled time inside the reported window, because
            // publish uses strict "<" bounds. For example, CODE_KEY caps at 6140, which still maps
            // to CODE_KEY.
            timelineEnd = window.second - 60
            timelineEndAt = now
            // A report can move the modelled time into its window in either direction. For
            // example, a first STOP report at modelled 5000 jumps it to 7100.
            modelled = modelled.coerceIn(window.first, timelineEnd)
        }

        // Poll the device status in parallel with the progress tick.
        val poller = if (tracked) {
            // The poller is launched in scope rather than as a child of this job, so only the
            // cancel in finally stops it.
            scope.launch {
                while (isActive) {
                    (withTimeoutOrNull(POLL_TIMEOUT_MS) { repository.pairStatus(deviceId) } as? DataResult.Success)
                        ?.data?.let { sync(it) }
                    delay(POLL_INTERVAL_MS)
                }
            }
        } else {
            null
        }
        try {
            while (true) {
                if (finished) break
                val now = SystemClock.elapsedRealtime()
                // A recent report caps the modelled time at the end of its phase window.
                val maxModelled = if (now - timelineEndAt < CEILING_HOLD_MS) timelineEnd else TOTAL_MS - 1
                // maxOf keeps a tick from pulling the time back when the cap is below the current
                // value.
                modelled = maxOf(modelled, (modelled + (now - lastTick)).coerceAtMost(maxModelled))
                val elapsed = now - startedAt
                // An untracked run never sees activity, so it always stops at FALLBACK_MS (22000
                // ms). A device reporting activity keeps tracking until it goes inactive or
                // HARD_CAP_MS is reached.
                val silent = !seenActive || now - lastPhaseAt >= DEVICE_SILENT_MS
                val done =
                    (silent && elapsed >= FALLBACK_MS) ||
                            elapsed >= HARD_CAP_MS
                if (done) break
                publish(modelled, stopHold)
                delay(TICK_MS)
                lastTick = now
            }
        } finally {
            // This runs on cancellation too, so the poller never outlives the sequence.
            poller?.cancel()
        }
        _state.update { it.copy(guideProgress = 1f, overall = 1f) }
    }

    /** Map modelled time ([0, TOTAL_MS)) onto the stage + a gently-advancing total (caps at 0.99 until done). */
    private fun publish(modelled: Long, stopHold: Long) {
        val (stage, stageP) = when {
            // Stage progress runs 0 to 0.499 within a phase, with gaps fixed at 0.5. For example,
            // modelled 3100 gives 3100 * 0.499 / 6200 = 0.2495.
            modelled < HOLD_MS -> RoofSeqStage.CODE_KEY to modelled * 0.499f / HOLD_MS
            modelled < GAP1_END -> RoofSeqStage.GAP to 0.5f
            modelled < STOP1_END -> RoofSeqStage.STOP to
                    (((modelled - GAP1_END).toFloat() / stopHold).coerceAtMost(1f) * 0.499f) + 0.5f
            modelled < GAP2_END -> RoofSeqStage.GAP to 0.5f
            else -> RoofSeqStage.STOP_AGAIN to
                    (((modelled - GAP2_END).toFloat() / stopHold).coerceAtMost(1f) * 0.499f) + 0.5f
        }
        // The total stays at or below 0.99, since 20399 / 20400 gets clamped; only the end of
        // runSequence sets 1.
        val totalP = (modelled.toFloat() / TOTAL_MS).coerceIn(0f, 0.99f)
        _state.update { it.copy(stage = stage, guideProgress = stageP, overall = totalP) }
    }

    /**
     * Show the notice, run the movement test and move to the ASK step, carrying the test's error if any.
     */
    private suspend fun runTest() {
        _state.update { it.copy(step = RoofPairStep.NOTICE, error = null) }
        delay(NOTICE_MS)
        _state.update { it.copy(step = RoofPairStep.TESTING) }
        val result = repository.pairingTest(deviceId, testUid, _state.value.light)
        _state.update {
            when (result) {
                PairTestResult.SENT -> it.copy(
                    step = RoofPairStep.ASK,
                    error = null,
                )

                PairTestResult.NOT_LOCAL -> it.copy(
                    step = RoofPairStep.ASK,
                    error = RoofPairError.NOT_LOCAL,
                )

                PairTestResult.FAILED -> it.copy(
                    step = RoofPairStep.ASK,
                    error = RoofPairError.TEST_FAILED,
                )

                PairTestResult.STOP_FAILED -> it.copy(
                    step = RoofPairStep.ASK,
                    error = RoofPairError.TEST_STOP_FAILED,
                )
            }
        }
    }

    private companion object {
        const val HOLD_MS = 6200L
        const val CEILING_HOLD_MS = 1500L
        const val LEGACY_HOLD_MS = 5000L

        /** Boundaries of the modelled timeline. */
        const val STOP1_END = 13300L
        const val GAP1_END = HOLD_MS + 900L
        const val GAP2_END = 14200L
        const val TOTAL_MS = 20400L
        const val CODE_END = 6200L
        const val GAP_MS = 900L

        const val TICK_MS = 100L
        const val DEVICE_SILENT_MS = 3_000L
        const val FALLBACK_MS = 22_000L
        const val HARD_CAP_MS = 40_000L
        const val NEVER_ACTIVE_MS = 3_000L
        const val NOTICE_MS = 3_000L
        const val POLL_INTERVAL_MS = 400L
        const val POLL_TIMEOUT_MS = 2_500L
        const val PREFLIGHT_TIMEOUT_MS = 6_000L

        /** Console phases reported by the device. */
        const val PHASE_CODE_KEY = 1
        const val PHASE_STOP = 2
        const val PHASE_GAP = 3
    }
}

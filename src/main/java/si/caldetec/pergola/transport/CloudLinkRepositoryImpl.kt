package si.caldetec.pergola.transport

import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import si.caldetec.pergola.domain.repository.AuthRepository
import si.caldetec.pergola.domain.repository.CloudLinkPhase
import si.caldetec.pergola.domain.repository.CloudLinkRepository
import si.caldetec.pergola.domain.repository.CloudLinkResult
import si.caldetec.pergola.domain.repository.CloudLinkStatus
import si.caldetec.pergola.domain.repository.UserProfile
import si.caldetec.pergola.domain.repository.UserRole
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError
import si.caldetec.pergola.network.CloudApi
import si.caldetec.pergola.network.defaultJson
import si.caldetec.pergola.network.dto.SelfEnrollRequestDto
import si.caldetec.pergola.network.safeApiCall

/**
 * Links a controller to the cloud through the self-enrollment endpoint and
 * the controller's LAN cloud-identity action:
 *
 *   1. read the controller's cloud link info over LAN;
 *   2. when unprovisioned (or on takeOver), self-enroll in the cloud;
 *   3. write the returned deviceId + MQTT password over LAN and poll until
 *      the controller reports it is connected.
 *
 * Threading: [link]/[autoLink] run on the app-lifetime [scope]; per-
 * controller [Mutex]es serialize attempts, and a status [StateFlow]
 * publishes progress + terminal outcomes.
 */
@Singleton
class CloudLinkRepositoryImpl @Inject constructor(
    private val cloudApi: CloudApi,
    private val lan: LanEntityTransport,
    private val auth: AuthRepository,
) : CloudLinkRepository {

    /**
     * SupervisorJob keeps one failed auto-link launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _status =
        MutableStateFlow<Map<String, CloudLinkStatus>>(emptyMap())
    override val status: StateFlow<Map<String, CloudLinkStatus>> =
        _status.asStateFlow()
    private val locks = ConcurrentHashMap<String, Mutex>()

    override suspend fun link(
        deviceId: String,
        siteName: String,
        takeOver: Boolean,
    ): CloudLinkResult = scope.async {
        // The attempt runs as a child of the repository scope, not the caller, so a cancelled
        // caller stops waiting but the attempt still finishes and publishes to status. Any
        // throwable becomes Failed.
        runCatching { run(deviceId, siteName, takeOver, background = false) }
            .getOrDefault(CloudLinkResult.Failed)
    }.await()

    private data class AutoMemo(val at: Long, val retryable: Boolean, val account: String)
    private val autoMemo = ConcurrentHashMap<String, AutoMemo>()

    @Volatile
    private var profileSeen: Pair<Long, UserProfile?>? = null

    /** The signed-in profile, reused for [PROFILE_REUSE_MS] unless `fresh`
     *  asks for a new read. */
    private fun profileForAuto(fresh: Boolean): UserProfile? {
        val now = System.currentTimeMillis()
        // A cached null profile is reused too, so a signed-out reading suppresses auto-link for up
        // to PROFILE_REUSE_MS unless fresh is set.
        profileSeen?.takeIf { !fresh && now - it.first < PROFILE_REUSE_MS }
            ?.let { return it.second }
        val profile = auth.currentProfile()
        profileSeen = now to profile
        return profile
    }

    override fun autoLink(deviceId: String, siteName: String, fresh: Boolean) {
        val profile = profileForAuto(fresh) ?: return
        // Auto-link runs only for the MEMBER role.
        if (profile.role != UserRole.MEMBER) return
        val memo = autoMemo[deviceId]
        val now = System.currentTimeMillis()
        // Skip when this account already tried: for good on a final outcome,
        // or until AUTO_RETRY_AFTER_MS has passed on a retryable one.
        val skip = !fresh && memo != null &&
            memo.account == profile.userId &&
            (!memo.retryable || now - memo.at < AUTO_RETRY_AFTER_MS)
        if (skip) return
        // A link already holding this controller's lock means auto-link returns rather than
        // queueing behind it.
        if (locks[deviceId]?.isLocked == true) return
        // Memoized as final before launching, so repeat autoLink calls skip while this run is in
        // flight. The real outcome overwrites it when the run ends.
        autoMemo[deviceId] = AutoMemo(now, false, profile.userId)
        scope.launch {
            val result = runCatching { run(deviceId, siteName, false, background = true) }
                .getOrDefault(CloudLinkResult.Failed)
            // Only these three outcomes are retried, after AUTO_RETRY_AFTER_MS (5 minutes). Every
            // other outcome stops auto-link for this account and controller.
            val retryable = result is CloudLinkResult.ControllerUnreachable ||
                result is CloudLinkResult.CloudUnreachable ||
                result is CloudLinkResult.Failed
            // Every outcome is memoized, not only retryable failures, so a
            // settled controller isn't re-checked on each call.
            autoMemo[deviceId] = AutoMemo(System.currentTimeMillis(), retryable, profile.userId)
        }
    }

    override suspend fun linkDuringSetup(
        hardwareId: String,
        firmware: String?,
        siteName: String,
        write: suspend (deviceId: String, mqttPw: String) -> Boolean,
    ): CloudLinkResult = try {
        setupAttempt(hardwareId, firmware, siteName, write)
    } catch (e: CancellationException) {
        // Cooperative cancellation must propagate.
        throw e
    } catch (_: Exception) {
        CloudLinkResult.Failed
    }

    private suspend fun setupAttempt(
        hardwareId: String,
        firmware: String?,
        siteName: String,
        write: suspend (deviceId: String, mqttPw: String) -> Boolean,
    ): CloudLinkResult {
        val lock = locks.getOrPut(hardwareId) { Mutex() }
        lock.withLock {
            val profile = auth.currentProfile() ?: return CloudLinkResult.NotSignedIn
            if (profile.role != UserRole.MEMBER) {
                return CloudLinkResult.NotAllowed
            }
            // Checked after sign-in and role, so NotSignedIn and NotAllowed take precedence over
            // Unsupported.
            if (hardwareId.isBlank()) return CloudLinkResult.Unsupported
            // Budgeted: a slow enroll must degrade to "cloud unreachable",
            // not hang the setup step.
            val enrolled = withTimeoutOrNull(SETUP_CLOUD_TIMEOUT_MS) {
                safeApiCall(defaultJson) {
                    cloudApi.selfEnroll(
                        SelfEnrollRequestDto(
                            serial = hardwareId,
                            fw = firmware?.takeIf { FW_PATTERN.matches(it) },
                            siteName = siteName.trim().take(MAX_SITE_NAME)
                                .ifBlank { null },
                            timezone = TimeZone.getDefault().id
                                .takeIf { TZ_PATTERN.matches(it) },
                        ),
                    )
                }
            } ?: return CloudLinkResult.CloudUnreachable
            val cloud = when (enrolled) {
                is DataResult.Success -> enrolled.data
                is DataResult.Failure -> return cloudFailure(enrolled.error)
            }
            // The caller writes the new identity to the controller; the link
            // is only pending until the controller connects.
            val wrote = write(cloud.deviceId, cloud.mqttPassword)
            // The setup path does not compare firmware, so it never flags older firmware.
            return if (wrote) CloudLinkResult.Pending(cloud.siteId, false)
            else CloudLinkResult.ControllerUnreachable
        }
    }

    /** One link attempt under the per-controller [Mutex] — the shared body of
     *  the visible [link] and the silent [autoLink] (which hide benign
     *  outcomes via [background]). Publishes the terminal outcome to
     *  [status]. */
    private suspend fun run(
        deviceId: String,
        siteName: String,
        takeOver: Boolean,
        background: Boolean,
    ): CloudLinkResult {
        val lock = locks.getOrPut(deviceId) { Mutex() }
        return lock.withLock {
            // Background runs never publish CHECKING, but an enroll still publishes REGISTERING,
            // WRITING and WAITING.
            attempt(deviceId, siteName, takeOver, background).also { result ->
                val hide = background && (
                    result is CloudLinkResult.LinkedElsewhere ||
                        result is CloudLinkResult.NotSignedIn ||
                        result is CloudLinkResult.NotAllowed ||
                        result is CloudLinkResult.Unsupported ||
                        (result is CloudLinkResult.Linked && !result.newlyLinked)
                    )
                // A hidden result removes the key, which also clears any phase this run published.
                _status.update { map ->
                    if (hide) map - deviceId
                    else map + (deviceId to CloudLinkStatus(result = result))
                }
            }
        }
    }

    /** Publishes an in-flight phase under this controller's key. */
    private fun phase(deviceId: String, phase: CloudLinkPhase) {
        _status.update { it + (deviceId to CloudLinkStatus(phase = phase)) }
    }

    private suspend fun attempt(
        deviceId: String,
        siteName: String,
        takeOver: Boolean,
        background: Boolean,
    ): CloudLinkResult {
        // A signed-out call must stop before any LAN work.
        if (auth.currentProfile() == null) return CloudLinkResult.NotSignedIn
        if (!background) phase(deviceId, CloudLinkPhase.CHECKING)
        val linkInfo = when (val info = lan.cloudLinkInfo(deviceId)) {
            is DataResult.Success -> info.data
            // LAN unreachable is NOT "no cloud support".
            is DataResult.Failure -> return CloudLinkResult.ControllerUnreachable
        }
        if (!linkInfo.supported || linkInfo.hardwareId.isBlank()) {
            return CloudLinkResult.Unsupported
        }
        // Computed before the branch because both pending results carry it.
        val older = isOlderThan(linkInfo.firmware, MIN_PUBLIC_CLOUD_FW)

        // takeOver forces the enroll even on a provisioned controller.
        if (!linkInfo.provisioned || takeOver) {
            phase(deviceId, CloudLinkPhase.REGISTERING)
            // 1) Self-enroll. All identity optional but helpful.
            val enrolled = safeApiCall(defaultJson) {
                cloudApi.selfEnroll(
                    SelfEnrollRequestDto(
                        serial = linkInfo.hardwareId,
                        fw = linkInfo.firmware.takeIf { FW_PATTERN.matches(it) },
                        siteName = siteName.trim().take(MAX_SITE_NAME).ifBlank { null },
                        timezone = TimeZone.getDefault().id.takeIf { TZ_PATTERN.matches(it) },
                    ),
                )
            }
            val cloud = when (enrolled) {
                is DataResult.Success -> enrolled.data
                is DataResult.Failure -> return cloudFailure(enrolled.error)
            }
            phase(deviceId, CloudLinkPhase.WRITING)
            // 2) Hand the deviceId + MQTT password over LAN with a small retry.
            var wrote = false
            // repeat cannot break early, so later iterations return at once after a success. At
            // most 3 writes with 2 gaps, which adds 3 s of delay.
            repeat(WRITE_ATTEMPTS) { attempt ->
                if (wrote) return@repeat
                if (attempt > 0) delay(WRITE_RETRY_GAP_MS)
                wrote = lan.pushCloudIdentity(
                    deviceId, cloud.deviceId, cloud.mqttPassword,
                ) is DataResult.Success
            }
            if (!wrote) return CloudLinkResult.ControllerUnreachable
            // 3) Poll until the controller reports it is connected, or the
            //    deadline passes.
            phase(deviceId, CloudLinkPhase.WAITING)
            val deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS
            delay(CONNECT_FIRST_POLL_MS)
            // The first poll comes at 3 s, then every 2.5 s while before the deadline, so there
            // are about 35 polls in 90 s, not counting LAN time. LAN failures here are ignored and
            // polling continues.
            while (System.currentTimeMillis() < deadline) {
                val current = lan.cloudLinkInfo(deviceId)
                if (current is DataResult.Success &&
                    current.data.provisioned && current.data.connected
                ) {
                    return CloudLinkResult.Linked(cloud.siteId, true)
                }
                delay(CONNECT_POLL_MS)
            }
            // The controller holds its identity but did not report connected in time. The result
            // is pending, not failed.
            return CloudLinkResult.Pending(cloud.siteId, older)
        }

        // Already provisioned: an active device of this account with the same
        // serial → linked (or pending when not connected); none → elsewhere.
        if (background) return CloudLinkResult.Linked(null, false)
        val mine = safeApiCall(defaultJson) { cloudApi.devices() }
        val claim = when (mine) {
            is DataResult.Success -> mine.data.firstOrNull {
                it.serial.equals(linkInfo.hardwareId, ignoreCase = true) &&
                    it.status == "active"
            }
            is DataResult.Failure -> return cloudFailure(mine.error)
        }
        return when {
            // No active device with this serial on the account means another account owns the
            // controller.
            claim == null -> CloudLinkResult.LinkedElsewhere
            linkInfo.connected -> CloudLinkResult.Linked(claim.siteId, false)
            else -> CloudLinkResult.Pending(claim.siteId, older)
        }
    }

    /** Typed causes, never raw codes. */
    private fun cloudFailure(error: PergolaError): CloudLinkResult = when (error) {
        is PergolaError.Unreachable -> CloudLinkResult.CloudUnreachable
        // Signed out mid-flow → not signed in; otherwise a wrong role.
        is PergolaError.Unauthorized ->
            if (auth.currentProfile() == null) CloudLinkResult.NotSignedIn
            else CloudLinkResult.NotAllowed
        is PergolaError.Api -> when (error.httpCode) {
            // 429 means too many attempts and 409 means refused. 400 is treated as not allowed.
            429 -> CloudLinkResult.TooManyAttempts
            409 -> CloudLinkResult.Refused
            400 -> CloudLinkResult.NotAllowed
            else -> CloudLinkResult.Failed
        }
        else -> CloudLinkResult.Failed
    }

    private companion object {
        const val WRITE_ATTEMPTS = 3
        const val WRITE_RETRY_GAP_MS = 1_500L
        const val AUTO_RETRY_AFTER_MS = 5 * 60_000L
        const val PROFILE_REUSE_MS = 10_000L
        const val CONNECT_TIMEOUT_MS = 90_000L
        const val CONNECT_FIRST_POLL_MS = 3_000L
        const val CONNECT_POLL_MS = 2_500L
        const val SETUP_CLOUD_TIMEOUT_MS = 12_000L
        const val MAX_SITE_NAME = 80
        /** Firmware older than this is flagged in pending results. */
        const val MIN_PUBLIC_CLOUD_FW = "0.5.32"
        /** Charset/length guards for controller values sent to the cloud. */
        val FW_PATTERN = Regex("^[0-9A-Za-z.+_-]{1,32}$")
        val TZ_PATTERN = Regex("^[A-Za-z0-9_+/-]{1,64}$")

        /** True only for dotted numeric versions that are numerically older
         *  (component-wise, missing parts count as 0). Unparseable versions
         *  return false. */
        fun isOlderThan(version: String, minimum: String): Boolean {
            // The return inside map leaves parts, so one non-numeric component makes the whole
            // version unparseable. For example, "0.5.32-beta" gives an empty list, and isOlderThan
            // returns false.
            fun parts(v: String): List<Int> =
                v.split('.').map { it.toIntOrNull() ?: return emptyList() }
            val a = parts(version)
            val b = parts(minimum)
            if (a.isEmpty() || b.isEmpty()) return false
            for (i in 0 until maxOf(a.size, b.size)) {
                val xa = a.getOrElse(i) { 0 }
                val xb = b.getOrElse(i) { 0 }
                // The first differing component decides. "0.5.31" against "0.5.32" gives true, and
                // "0.5" against "0.5.0" compares equal and gives false.
                if (xa != xb) return xa < xb
            }
            return false
        }
    }
}

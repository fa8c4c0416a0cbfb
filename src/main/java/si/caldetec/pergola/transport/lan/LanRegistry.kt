package si.caldetec.pergola.transport.lan

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import si.caldetec.pergola.domain.model.ControllerIdentity
import si.caldetec.pergola.domain.model.LanEndpoint

/** Factory-default admin password, seeded for controllers without a known password. */
const val DEFAULT_CONTROLLER_PASSWORD = "pergola-admin"

/**
 * Placeholder endpoint for a target known before any beacon or manual address.
 * Its blank base URL keeps the target out of [LanRegistry.target] and
 * [LanRegistry.candidate].
 */
internal val PENDING_ENDPOINT = LanEndpoint(baseUrl = "", hasPinnedCert = false)

/**
 * Controllers discovered over mDNS / manually, keyed by device id.
 *
 * `lastSeenAt` is refreshed whenever mDNS re-announces a controller or it is
 * marked reachable; a target counts as fresh only within [FRESH_TTL_MS] of that.
 * This registry is in-memory, process-scoped state.
 */
@Singleton
class LanRegistry @Inject constructor() {

    private val _targets = MutableStateFlow<Map<String, LanTarget>>(emptyMap())
    val targets: StateFlow<Map<String, LanTarget>> = _targets

    /**
     * Device ids that must not be rediscovered. Filtering at the registry boundary
     * ([onDiscovered]) keeps a forgotten controller from being re-added by its next
     * beacon. Session-scoped: a remove lives for this process only.
     */
    private val forgotten = MutableStateFlow<Set<String>>(emptySet())

    /** mDNS re-announce: mark the controller present at [endpoint]. */
    fun onDiscovered(deviceId: String, endpoint: LanEndpoint, name: String? = null) {
        if (forgotten.value.any { id -> ControllerIdentity.same(id, deviceId) }) return
        _targets.update { current ->
            val existing = current[deviceId]
            // A discovered beacon carries no password of its own: keep a known one,
            // otherwise seed the factory default.
            current + (deviceId to LanTarget(
                deviceId = deviceId,
                endpoint = endpoint,
                password = existing?.password ?: DEFAULT_CONTROLLER_PASSWORD,
                name = name ?: existing?.name,
                lastSeenAt = now(),
                // The beacon can't supply these; keep what was reported earlier.
                reportedHwKey = existing?.reportedHwKey,
                reportedCloudId = existing?.reportedCloudId,
            ))
        }
    }

    /** A target stopped beaconing — drop it from the live map. */
    fun onLost(deviceId: String) {
        _targets.update { it - deviceId }
    }

    /**
     * Exclude [deviceId] from discovery and drop any live target, so the next mDNS
     * beacon does not re-add it. It becomes discoverable again after [unforget] or
     * a process restart.
     */
    fun forget(deviceId: String) {
        forgotten.update { it + deviceId }
        _targets.update { it - deviceId }
    }

    /**
     * Lift [forget] for [deviceId], matching any forgotten id that
     * [ControllerIdentity.same] considers the same controller.
     */
    fun unforget(deviceId: String) {
        forgotten.update { set -> set.filter { !ControllerIdentity.same(it, deviceId) }.toSet() }
    }

    /**
     * Record the hardware key a controller reported on its LAN target.
     * Idempotent; no-op for an unknown [deviceId].
     */
    fun noteHwKey(deviceId: String, hwKey: String) {
        _targets.update { current ->
            val t = current[deviceId] ?: return@update current
            if (t.reportedHwKey == hwKey) current else current + (deviceId to t.copy(reportedHwKey = hwKey))
        }
    }

    /**
     * Record the controller's [cloudId] on its LAN target, keyed by LAN identity
     * ([deviceId]). The mirror of [noteHwKey].
     */
    fun noteCloudId(deviceId: String, cloudId: String?) {
        _targets.update { current ->
            val t = current[deviceId] ?: return@update current
            if (t.reportedCloudId == cloudId) current else current + (deviceId to t.copy(reportedCloudId = cloudId))
        }
    }

    /** Stamp [deviceId] as reachable right now. */
    fun markReachable(deviceId: String) {
        _targets.update { current ->
            val t = current[deviceId] ?: return@update current
            current + (deviceId to t.copy(lastSeenAt = now()))
        }
    }

    /**
     * Connectivity just changed: invalidate all recorded presence so each
     * controller has to be seen again before it counts as fresh.
     */
    fun onNetworkChanged() {
        _targets.update { current ->
            current.mapValues { (_, t) -> t.copy(lastSeenAt = 0L) }
        }
    }

    /** Persist a typed/verified password for a controller. */
    fun setPassword(deviceId: String, password: String) {
        unforget(deviceId)
        _targets.update { current ->
            val existing = current[deviceId] ?: LanTarget(
                deviceId = deviceId,
                // placeholder endpoint until a beacon arrives
                endpoint = PENDING_ENDPOINT,
                password = null,
            )
            current + (deviceId to existing.copy(password = password))
        }
    }

    /** Manually override the HTTP endpoint for a controller; resets its freshness. */
    fun setEndpoint(deviceId: String, endpoint: LanEndpoint) {
        unforget(deviceId)
        _targets.update { current ->
            val updated = current[deviceId]?.copy(endpoint = endpoint, lastSeenAt = 0L) ?: LanTarget(
                deviceId = deviceId, endpoint = endpoint,
                password = DEFAULT_CONTROLLER_PASSWORD,
            )
            current + (deviceId to updated)
        }
    }

    /**
     * Manually add a controller at a LAN [endpoint]. An existing target with a
     * usable endpoint keeps its endpoint and lastSeenAt; a known password, name and
     * reported ids are always kept. Otherwise the entry starts with [endpoint],
     * [password] and lastSeenAt 0.
     */
    fun onManual(deviceId: String, endpoint: LanEndpoint, password: String) {
        unforget(deviceId)
        _targets.update { current ->
            val existing = current[deviceId]
            // Only a target without a usable endpoint takes the given one.
            val ep = if (existing == null || existing.endpoint.baseUrl.isBlank()) endpoint else existing.endpoint
            current + (deviceId to LanTarget(
                deviceId = deviceId,
                endpoint = ep,
                password = existing?.password ?: password,
                name = existing?.name,
                lastSeenAt = if (existing != null && existing.endpoint.baseUrl.isNotBlank()) existing.lastSeenAt else 0L,
                reportedHwKey = existing?.reportedHwKey,
                reportedCloudId = existing?.reportedCloudId,
            ))
        }
    }

    /** Freshly-seen target for [deviceId], or null if not on Wi-Fi right now. */
    fun target(deviceId: String): LanTarget? {
        val t = _targets.value[deviceId] ?: return null
        if (t.endpoint.baseUrl.isBlank()) return null
        return t.takeIf { isFresh(it) }
    }

    /**
     * The stored LAN binding for [deviceId] regardless of freshness (still needs
     * a usable endpoint).
     */
    fun candidate(deviceId: String): LanTarget? {
        val t = _targets.value[deviceId] ?: return null
        if (t.endpoint.baseUrl.isBlank()) return null
        return t
    }

    /** True if presence was recorded within [FRESH_TTL_MS]. */
    private fun isFresh(target: LanTarget): Boolean =
        target.lastSeenAt > 0 && (now() - target.lastSeenAt) <= FRESH_TTL_MS

    private fun now(): Long = System.currentTimeMillis()

    private companion object {
        /** A known binding counts as fresh this long after the last recorded presence. */
        const val FRESH_TTL_MS = 30_000L
    }
}

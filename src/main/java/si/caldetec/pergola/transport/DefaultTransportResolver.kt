package si.caldetec.pergola.transport

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.first

import si.caldetec.pergola.domain.repository.SettingsRepository
import si.caldetec.pergola.domain.transport.EntityTransport
import si.caldetec.pergola.domain.transport.TransportResolver
import si.caldetec.pergola.transport.lan.LanRegistry
import si.caldetec.pergola.transport.lan.LanTarget

/**
 * DI-wired [TransportResolver]: LAN-first when possible, cloud fallback otherwise.
 * The policy state:
 * - LAN never wins when the preferLocal setting is off,
 * - LAN never wins for targets without a password,
 * - LAN never wins for `https://` targets without a pinned cert.
 */
@Singleton
class DefaultTransportResolver @Inject constructor(
    private val cloudTransport: CloudEntityTransport,
    private val lanTransport: LanEntityTransport,
    private val registry: LanRegistry,
    private val settings: SettingsRepository,
) : TransportResolver {

    /**
     * An unknown device or any policy refusal makes lan return null, so resolve never returns null
     * and falls back to cloud.
     */
    override suspend fun resolve(deviceId: String): EntityTransport =
        lan(deviceId) ?: cloud()

    override fun cloud(): EntityTransport = cloudTransport

    override suspend fun lan(deviceId: String): EntityTransport? =
        lanTransportFor(registry.target(deviceId))

    /** LAN transport for the registry's candidate target, under the same policy. */
    override suspend fun lanCandidate(deviceId: String): EntityTransport? =
        lanTransportFor(registry.candidate(deviceId))

    /**
     * Settings are read only once a target exists; first() takes the flow's current value rather
     * than observing it.
     */
    private suspend fun lanTransportFor(target: LanTarget?): EntityTransport? {
        target ?: return null
        // Honour the user's "Prefer local connection" toggle; with it off we always use cloud.
        if (!settings.settings.first().preferLocal) return null
        if (target.password == null) return null
        // Refuse LAN for any https target without a pinned cert and let cloud win.
        val endpoint = target.endpoint
        if (endpoint.baseUrl.startsWith("https://") && !endpoint.hasPinnedCert) return null
        return lanTransport
    }
}

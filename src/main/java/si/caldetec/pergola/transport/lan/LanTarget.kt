package si.caldetec.pergola.transport.lan

import si.caldetec.pergola.domain.model.ControllerIdentity
import si.caldetec.pergola.domain.model.LanEndpoint

/**
 * One controller as the [LanRegistry] knows it: where to reach it, the password to log in with,
 * when it was last seen (0 = never), and the hardware key and cloud id it reported itself.
 */
data class LanTarget(
    val deviceId: String,
    val endpoint: LanEndpoint,
    val password: String?,
    val name: String? = null,
    val lastSeenAt: Long = 0L,
    val reportedHwKey: String? = null,
    val reportedCloudId: String? = null,
) {
    /** Reduced from the [deviceId], else the [reportedHwKey]; as [si.caldetec.pergola.domain.transport.DiscoveredController.hwKey]. */
    val hwKey: String? get() = ControllerIdentity.hwKey(deviceId) ?: reportedHwKey
}

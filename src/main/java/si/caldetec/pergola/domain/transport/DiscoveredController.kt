package si.caldetec.pergola.domain.transport

import si.caldetec.pergola.domain.model.ControllerIdentity

/**
 * A non-blank [reportedCloudId] decides the card's cloud match ahead of any stored cloudId or
 * hardware key.
 */
data class DiscoveredController(
    val id: String,
    val name: String,
    val host: String,
    val reportedHwKey: String? = null,
    val reportedCloudId: String? = null,
) {
    /** This controller's canonical hardware identity: reduced from the [id] it advertised, else the
     *  [reportedHwKey]. Null when neither gives one. */
    val hwKey: String? get() = ControllerIdentity.hwKey(id) ?: reportedHwKey
}

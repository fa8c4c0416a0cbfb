package si.caldetec.pergola.domain.model

/** What a completed provisioning run yields: the new device, its IP when known and
 *  whether it is on the LAN ([onLan]); [name] defaults to [deviceId]. */
data class ProvisionResult(
    val deviceId: String,
    val ip: String? = null,
    val name: String = deviceId,
    val onLan: Boolean = false,
)

package si.caldetec.pergola.domain.model

/**
 * A controller enrolled to the site.
 */
data class Device(
    val deviceId: String,
    val siteId: String,
    val model: String,
    val firmware: String,
    val online: Boolean,
    val name: String = "",
    val lastSeen: String? = null,
    val cloudMode: OperatingMode = OperatingMode.CLOUD,
    val entityIds: List<String> = emptyList(),
    /** LAN endpoint, if any. */
    val lan: LanEndpoint? = null,
    /** Factory serial, if known. */
    val serial: String? = null,
)

package si.caldetec.pergola.transport

/**
 * Snapshot of the LAN → cloud link state of a device.
 */
data class LanCloudLinkInfo(
    val hardwareId: String,
    val firmware: String,
    val supported: Boolean,
    val provisioned: Boolean,
    val connected: Boolean,
)

/*
 * Immutable firmware snapshot for one device; only deviceId, current and latest must be given, and
 * latest may be null.
 */
package si.caldetec.pergola.domain.model

/**
 * Defaults describe an idle stable-channel status with no update, no newer releases, zero size and
 * no progress or error.
 */
data class FirmwareStatus(
    val deviceId: String,
    val current: String,
    val latest: String?,
    val channel: String = "stable",
    val updateAvailable: Boolean = false,
    val state: FirmwareState = FirmwareState.IDLE,
    val latestNotes: String? = null,
    val latestSizeBytes: Long = 0,
    val newer: List<FirmwareRelease> = emptyList(),
    val progressPct: Int? = null,
    val error: String? = null,
)

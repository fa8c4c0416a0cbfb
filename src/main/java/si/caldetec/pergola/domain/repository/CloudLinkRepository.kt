package si.caldetec.pergola.domain.repository

import kotlinx.coroutines.flow.StateFlow

/**
 * Links controllers to the cloud.
 */
interface CloudLinkRepository {
    /** Per-site link status. */
    val status: StateFlow<Map<String, CloudLinkStatus>>

    /**
     * Suspends until a result is available, unlike autoLink, which returns at once.
     */
    suspend fun link(
        deviceId: String,
        siteName: String,
        takeOver: Boolean = false,
    ): CloudLinkResult

    /** Starts linking a controller without waiting for the result. */
    fun autoLink(
        deviceId: String,
        siteName: String,
        fresh: Boolean = false,
    )

    /**
     * The write lambda has the shape of BleProvisioning.pushCloudIdentity, so that function fits
     * it.
     */
    suspend fun linkDuringSetup(
        hardwareId: String,
        firmware: String?,
        siteName: String,
        /** Writes the cloud identity to the controller; returns whether it succeeded. */
        write: suspend (String, String) -> Boolean,
    ): CloudLinkResult
}

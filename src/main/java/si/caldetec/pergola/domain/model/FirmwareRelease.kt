/*
 * A firmware release identified by a version string; its notes and publish time may be null.
 */
package si.caldetec.pergola.domain.model

data class FirmwareRelease(
    val version: String,
    val notes: String?,
    val publishedAt: String?,
)

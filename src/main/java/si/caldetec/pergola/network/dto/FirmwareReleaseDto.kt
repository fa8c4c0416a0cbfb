package si.caldetec.pergola.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One firmware release; only version is required. */
@Serializable
data class FirmwareReleaseDto(
    val version: String,
    val notes: String? = null,
    @SerialName("published_at") val publishedAt: String? = null,
    @SerialName("size_bytes") val sizeBytes: Long? = null,
)

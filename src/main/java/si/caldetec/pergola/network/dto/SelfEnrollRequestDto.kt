/*
 * A serializable request payload where only serial is required and every other field defaults to
 * null.
 */
package si.caldetec.pergola.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The siteName property is serialized under the key site_name, and the other keys match their
 * property names.
 */
@Serializable
data class SelfEnrollRequestDto(
    val serial: String,
    val fw: String? = null,
    val name: String? = null,
    @SerialName("site_name") val siteName: String? = null,
    val timezone: String? = null,
)

/*
 * Serializable result payload in which every field has a default, so decoding accepts missing
 * keys.
 */
package si.caldetec.pergola.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LanAddDto(
    val ok: Boolean = false,
    val i: Int = 0,
    val uid: Int = 0,
    val id: String = "",
    @SerialName("led_uid") val ledUid: Int = -1,
    val err: String? = null,
)

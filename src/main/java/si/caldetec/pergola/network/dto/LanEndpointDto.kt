package si.caldetec.pergola.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One endpoint on the controller: its uid, type (`roof`, `shade`, `led` ...) and name; for a
 * cover the direction (-1, 0, 1) and position 0..100, for a light whether it is on; the RF id
 * and, when set, group and travel times in seconds. Every field has a default.
 */
@Serializable
data class LanEndpointDto(
    val uid: Int = 0,
    val type: String = "",
    val name: String = "",
    val dir: Int = 0,
    val pos: Int = 0,
    @SerialName("led_on") val ledOn: Boolean = false,
    val id: String = "",
    val grp: Int? = null,
    @SerialName("up_s") val upS: Int? = null,
    @SerialName("dn_s") val dnS: Int? = null,
)

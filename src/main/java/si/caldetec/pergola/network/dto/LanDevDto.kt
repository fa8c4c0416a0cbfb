/*
 * Describes a device status record for kotlinx.serialization, mapping three snake_case keys onto
 * camelCase properties.
 */
package si.caldetec.pergola.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys decode as empty, zero or false.
 */
@Serializable
data class LanDevDto(
    val name: String = "",
    val fw: String = "",
    val build: String = "",
    val ip: String = "",
    val uptime: Long = 0,
    val heap: Long = 0,
    val selftest: Boolean = false,
    @SerialName("roof_selftest") val roofSelftest: Boolean = false,
    @SerialName("tx_mode") val txMode: String = "",
    @SerialName("default_pw") val defaultPw: Boolean = false,
)

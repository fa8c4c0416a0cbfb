/*
 * Serializable record of five cloud-link status flags plus a string identifier.
 */
package si.caldetec.pergola.network.dto

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so decoding tolerates missing keys, yielding false or empty.
 */
@Serializable
data class LanCloudDto(
    val enabled: Boolean = false,
    val provisioned: Boolean = false,
    val connected: Boolean = false,
    val claimed: Boolean = false,
    val bootstrapped: Boolean = false,
    val did: String = "",
)

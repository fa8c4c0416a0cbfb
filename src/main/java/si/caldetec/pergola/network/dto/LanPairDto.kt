/*
 * Holds a serializable pair state, whose active flag and phase default to false and 0 when
 * missing.
 */
package si.caldetec.pergola.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class LanPairDto(
    val active: Boolean = false,
    val phase: Int = 0,
)

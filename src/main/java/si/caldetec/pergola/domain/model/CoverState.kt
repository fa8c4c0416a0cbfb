/*
 * Holds a cover's observed movement together with optional position and tilt values.
 */
package si.caldetec.pergola.domain.model

data class CoverState(
    val movement: CoverMovement,
    val position: Int? = null,
    val supportsPosition: Boolean = true,
    val supportsTilt: Boolean = false,
    val tilt: Int? = null,
)

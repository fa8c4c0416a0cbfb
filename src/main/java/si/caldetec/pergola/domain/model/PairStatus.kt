/*
 * Pairing state; only supported is required, active defaults to false and phase to zero.
 */
package si.caldetec.pergola.domain.model

data class PairStatus(
    val supported: Boolean,
    val active: Boolean = false,
    val phase: Int = 0,
)

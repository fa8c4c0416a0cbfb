/*
 * Holds three integer colour channels; no range is enforced on them.
 */
package si.caldetec.pergola.domain.model

data class RgbColor(val r: Int, val g: Int, val b: Int)

/*
 * Light snapshot where only on is required; brightness, color and colorTempKelvin stay null unless
 * given.
 */
package si.caldetec.pergola.domain.model

data class LightState(
    val on: Boolean,
    val brightness: Int? = null,
    val colorMode: ColorMode = ColorMode.NONE,
    val color: RgbColor? = null,
    val colorTempKelvin: Int? = null,
    val supportedColorModes: Set<ColorMode> = emptySet(),
)

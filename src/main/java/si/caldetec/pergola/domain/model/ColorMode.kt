/*
 * Enumerates the colour modes: none, brightness only, RGB, RGBW or colour temperature.
 */
package si.caldetec.pergola.domain.model

enum class ColorMode { NONE, BRIGHTNESS, RGB, RGBW, COLOR_TEMP }

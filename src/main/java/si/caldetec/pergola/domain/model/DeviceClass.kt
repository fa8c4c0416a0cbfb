/*
 * Enumerates device categories, with UNKNOWN for anything not otherwise classified.
 */
package si.caldetec.pergola.domain.model

enum class DeviceClass { SHADE, ROOF_AWNING, LIGHT, UNKNOWN }

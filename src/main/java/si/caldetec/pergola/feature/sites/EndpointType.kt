/*
 * Maps each endpoint kind to its wire string, domain device class and display label resource.
 */
package si.caldetec.pergola.feature.sites

import androidx.annotation.StringRes
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.domain.model.DeviceClass

enum class EndpointType(val wire: String, val deviceClass: DeviceClass, @param:StringRes val labelRes: Int) {
    SHADE("shade", DeviceClass.SHADE, R.string.device_shade),
    ROOF("roof", DeviceClass.ROOF_AWNING, R.string.device_roof),
    /**
     * LED maps to the LIGHT class.
     */
    LED("led", DeviceClass.LIGHT, R.string.device_led),
}

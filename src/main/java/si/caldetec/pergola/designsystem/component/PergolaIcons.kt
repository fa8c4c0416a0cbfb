package si.caldetec.pergola.designsystem.component

import androidx.compose.ui.graphics.Color
import si.caldetec.pergola.designsystem.theme.iconRest
import si.caldetec.pergola.domain.model.DeviceClass

/**
 * Holds no state; iconRest is read on every call.
 */
object PergolaIcons {
    /**
     * Icon tint for a device class; currently the same for every class.
     */
    fun tint(deviceClass: DeviceClass): Color = iconRest
}

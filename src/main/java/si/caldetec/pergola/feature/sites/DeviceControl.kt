/*
 * Bundles a local device with its entities, loading and reachability flags, and controller path.
 */
package si.caldetec.pergola.feature.sites

import si.caldetec.pergola.domain.model.Entity
import si.caldetec.pergola.domain.model.LocalDevice

data class DeviceControl(
    val device: LocalDevice,
    val entities: List<Entity> = emptyList(),
    val loading: Boolean = true,
    val reachable: Boolean = true,
    val path: ControllerPath? = null,
    val cloudId: String? = null,
    val cloudOnly: Boolean = false,
) {
    /**
     * False whenever path is null or anything other than LAN.
     */
    val onLan: Boolean get() = path == ControllerPath.LAN
}

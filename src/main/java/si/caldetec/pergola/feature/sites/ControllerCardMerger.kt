/*
 * Builds the controller card list by uniting saved and discovered controllers, then merging in the
 * account's own devices. It also records the saved IDs on the view model as a side effect.
 */
package si.caldetec.pergola.feature.sites

import si.caldetec.pergola.domain.model.Device
import si.caldetec.pergola.domain.model.LocalDevice
import si.caldetec.pergola.domain.transport.ControllerCard
import si.caldetec.pergola.domain.transport.DiscoveredController
import si.caldetec.pergola.domain.transport.mergeAccountControllers
import si.caldetec.pergola.domain.transport.unionControllers

/** Merges saved + discovered controllers with account devices into tile models. */
internal class ControllerCardMerger(private val viewModel: ControlViewModel) {
    suspend operator fun invoke(
        controllers: List<LocalDevice>,
        discovered: List<DiscoveredController>,
        ownDevices: List<Device>,
    ): List<ControllerCard> {
        // This is set before merging, so savedIds matches this call's saved list even if a later
        // step throws.
        viewModel.savedIds = controllers.map { it.id }.toSet()
        val ids = unionControllers(controllers, discovered)
        return mergeAccountControllers(ids, discovered, ownDevices)
    }
}

package si.caldetec.pergola.domain.transport

import si.caldetec.pergola.domain.model.Device
import si.caldetec.pergola.domain.model.LocalDevice

/**
 * One controller as a card. [device] is the local-registry row; [cloud] is the signed-in account's
 * match, or null when no account row could be linked to it.
 * [cloudOnly] marks a controller known ONLY via the account (its cloud row has no local registry
 * entry); its [device] is then a stand-in row built from the cloud row.
 */
data class ControllerCard(
    val device: LocalDevice,
    val cloud: Device? = null,
    val cloudOnly: Boolean = false,
) {
    /**
     * For a cloud-only card this is the account row's deviceId, because the local row is built
     * with that id.
     */
    val id: String get() = device.id
}

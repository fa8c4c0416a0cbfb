/*
 * Lists the transports a provisioning run can use; ProvisioningStep.Connecting carries one of
 * them.
 */
package si.caldetec.pergola.domain.model

enum class ProvTransport {
    BLE,

    SOFTAP,

    IMPROV_BLE,
}

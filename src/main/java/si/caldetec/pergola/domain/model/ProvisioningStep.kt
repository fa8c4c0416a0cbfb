/*
 * Models a provisioning run as one sealed state type, so a `when` over it can cover every case;
 * some steps carry their data along.
 */
package si.caldetec.pergola.domain.model

/** Provisioning state. */
sealed interface ProvisioningStep {
    data object Idle : ProvisioningStep
    data object Scanning : ProvisioningStep
    data class Connecting(val transport: ProvTransport) : ProvisioningStep
    data class WifiScan(val networks: List<WifiNetwork>) : ProvisioningStep
    data object SendingCredentials : ProvisioningStep
    data object ApplyingConfig : ProvisioningStep
    data object Claiming : ProvisioningStep
    /**
     * Carries the device id together with its list of entities.
     */
    data class Done(val deviceId: String, val entities: List<Entity>) : ProvisioningStep
    data class Failed(val reason: String) : ProvisioningStep
}

/*
 * Requires deviceId and pop; other provisioning values default to null, BLE transport or
 * SECURITY_2 security.
 */
package si.caldetec.pergola.domain.model

data class QrPayload(
    val deviceId: String,
    val pop: String,
    val claimCode: String? = null,
    val provName: String? = null,
    val transport: ProvTransport = ProvTransport.BLE,
    val security: ProvSecurity = ProvSecurity.SECURITY_2,
)

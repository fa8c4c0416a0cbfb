/*
 * Clears the provisioner's stored connect continuation whenever invoked, ignoring the throwable.
 */
package si.caldetec.pergola.provisioning

internal class ConnectCancelHandler(
    private val provisioner: EspBleProvisioner,
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        provisioner.connectCont = null
    }
}

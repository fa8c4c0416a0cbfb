/*
 * Callback object that forwards a cancel-connect request to the view model.
 */
package si.caldetec.pergola.feature.provisioning

internal class ProvisionCancelConnect(
    private val viewModel: ProvisionViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.cancelConnect()
    }
}

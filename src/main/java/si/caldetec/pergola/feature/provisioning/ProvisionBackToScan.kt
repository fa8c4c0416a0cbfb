/*
 * Callback object that sends the wizard back to scanning.
 */
package si.caldetec.pergola.feature.provisioning

internal class ProvisionBackToScan(
    private val viewModel: ProvisionViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.backToScan()
    }
}

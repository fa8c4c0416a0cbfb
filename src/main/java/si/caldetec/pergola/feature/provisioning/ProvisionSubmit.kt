/*
 * Callback object that asks the view model to submit the wizard.
 */
package si.caldetec.pergola.feature.provisioning

internal class ProvisionSubmit(
    private val viewModel: ProvisionViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.submit()
    }
}

/*
 * Callback object that passes each edited password straight to the view model.
 */
package si.caldetec.pergola.feature.provisioning

internal class ProvisionSetPassword(
    private val viewModel: ProvisionViewModel
) : Function1<String, Unit> {
    override fun invoke(password: String) {
        viewModel.setPassword(password)
    }
}

/*
 * Passes each group string to AddEndpointViewModel.setGroup as a one-argument callback.
 */
package si.caldetec.pergola.feature.sites

internal class SetGroupAction(
    private val viewModel: AddEndpointViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.setGroup(value)
}

/*
 * Wraps AddEndpointViewModel.cancelAdd as a no-argument callback, forwarding each call.
 */
package si.caldetec.pergola.feature.sites

internal class CancelAddAction(
    private val viewModel: AddEndpointViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.cancelAdd()
}

/*
 * Adapts the view model's confirmTakeOver call into a plain no-argument function value.
 */
package si.caldetec.pergola.feature.sites

internal class ConfirmTakeOverCallback(
    private val viewModel: SitesListViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.confirmTakeOver()
    }
}

/*
 * Retry action for the error state, delegating to viewModel.refresh().
 */
package si.caldetec.pergola.feature.sites

internal class RefreshErrorAction(
    private val viewModel: SitesListViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}

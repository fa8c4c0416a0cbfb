/*
 * Wraps the view model's refresh call as a no-argument function value.
 */
package si.caldetec.pergola.feature.sites

internal class RefreshSitesCallback(
    private val viewModel: SitesListViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}

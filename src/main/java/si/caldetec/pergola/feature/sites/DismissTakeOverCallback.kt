/*
 * Wraps the view model as a plain () -> Unit whose every call runs dismissTakeOver on it.
 */
package si.caldetec.pergola.feature.sites

internal class DismissTakeOverCallback(
    private val viewModel: SitesListViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.dismissTakeOver()
}

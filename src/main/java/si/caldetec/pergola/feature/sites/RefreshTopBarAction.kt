/*
 * Wraps viewModel.refresh() as a click handler for the top bar.
 */
package si.caldetec.pergola.feature.sites

/** TopAppBar refresh icon action. */
internal class RefreshTopBarAction(
    private val viewModel: SitesListViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}

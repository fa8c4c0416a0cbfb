package si.caldetec.pergola.feature.sites

/** "Refresh" button action in the staff empty state. */
internal class RefreshEmptyAction(
    private val viewModel: SitesListViewModel,
) : () -> Unit {
    /**
     * Calls refresh. EmptyStaffStateContent disables its button while refreshing is set.
     */
    override fun invoke() = viewModel.refresh()
}

package si.caldetec.pergola.feature.sites

/** "Create site" button action in the manager empty state. */
internal class OpenCreateSiteAction(
    private val viewModel: SitesListViewModel,
) : () -> Unit {
    /**
     * Only calls openCreateSite. The manager empty state holds one instance through remember.
     */
    override fun invoke() = viewModel.openCreateSite()
}

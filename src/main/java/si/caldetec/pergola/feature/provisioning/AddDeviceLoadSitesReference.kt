package si.caldetec.pergola.feature.provisioning

/** Calls [AddDeviceViewModel.loadSites] on the given view model. */
internal class AddDeviceLoadSitesReference(private val viewModel: AddDeviceViewModel) : () -> Unit {
    /**
     * Each call runs a fresh site load on the wrapped view model.
     */
    override fun invoke() {
        viewModel.loadSites()
    }
}

package si.caldetec.pergola.feature.provisioning

/**
 * Wraps submit() as a no-argument callback for UI event handlers.
 */
private class ProvisionSubmit(
    private val viewModel: ProvisionViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.submit()
    }
}

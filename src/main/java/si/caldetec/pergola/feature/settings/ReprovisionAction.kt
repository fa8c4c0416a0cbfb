package si.caldetec.pergola.feature.settings

/** Starts reprovisioning through the view model. */
private fun reprovisionAction(viewModel: SettingsViewModel) = viewModel::reprovision

package si.caldetec.pergola.feature.settings

/** Starts reprovisioning through the view model. */
internal fun reprovisionAction(viewModel: SettingsViewModel) = viewModel::reprovision

package si.caldetec.pergola.feature.settings

/** Toggles the prefer-local setting. */
private fun preferLocalAction(viewModel: SettingsViewModel) = viewModel::setPreferLocal

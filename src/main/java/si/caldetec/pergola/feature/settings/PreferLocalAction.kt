package si.caldetec.pergola.feature.settings

/** Toggles the prefer-local setting. */
internal fun preferLocalAction(viewModel: SettingsViewModel) = viewModel::setPreferLocal

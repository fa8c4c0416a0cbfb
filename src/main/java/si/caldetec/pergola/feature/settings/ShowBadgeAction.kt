package si.caldetec.pergola.feature.settings

/** Toggles whether the badge is shown. */
private fun showBadgeAction(viewModel: SettingsViewModel) = viewModel::setShowBadge

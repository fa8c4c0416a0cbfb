package si.caldetec.pergola.feature.settings

/** Toggles whether the badge is shown. */
internal fun showBadgeAction(viewModel: SettingsViewModel) = viewModel::setShowBadge

package si.caldetec.pergola.feature.settings

/** Passes the entered WiFi credentials to the view model. */
internal fun changeWifiAction(viewModel: SettingsViewModel) = viewModel::changeWifi

/*
 * Delegates to readLan, which also auto-links saved controllers on a successful read.
 */
package si.caldetec.pergola.feature.sites

internal suspend fun ControlViewModel.fetchLan(deviceId: String): ControlViewModel.Fetched =
    readLan(deviceId)

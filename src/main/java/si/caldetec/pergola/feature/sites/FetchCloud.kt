/*
 * Delegates to readCloud, which re-keys cloud entities under the card's device id.
 */
package si.caldetec.pergola.feature.sites

internal suspend fun ControlViewModel.fetchCloud(deviceId: String, cloudId: String): ControlViewModel.Fetched =
    readCloud(deviceId, cloudId)

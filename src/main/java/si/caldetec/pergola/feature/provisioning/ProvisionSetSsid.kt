/*
 * Callback object that passes each edited SSID to the view model.
 */
package si.caldetec.pergola.feature.provisioning

internal class ProvisionSetSsid(
    private val viewModel: ProvisionViewModel
) : Function1<String, Unit> {
    override fun invoke(ssid: String) {
        viewModel.setSsid(ssid)
    }
}

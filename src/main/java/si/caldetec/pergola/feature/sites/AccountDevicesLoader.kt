/*
 * Forwards a suspending invoke call to the view model's account-device load.
 */
package si.caldetec.pergola.feature.sites

/** Loads the account's controllers. */
internal class AccountDevicesLoader(private val viewModel: ControlViewModel) {
    suspend operator fun invoke() {
        viewModel.loadAccountDevices()
    }
}

/*
 * Refreshes the account through the view model and fits any () -> Unit callback.
 */
package si.caldetec.pergola.feature.sites

class RefreshAccountAction(private val vm: ControlViewModel) :
    () -> Unit {
    override operator fun invoke() {
        vm.refreshAccount()
    }
}

/*
 * Wraps the view model's take-over confirmation as a callable object.
 */
package si.caldetec.pergola.feature.sites

class ConfirmTakeOverAction(private val vm: ControlViewModel) {
    operator fun invoke() = vm.confirmTakeOver()
}

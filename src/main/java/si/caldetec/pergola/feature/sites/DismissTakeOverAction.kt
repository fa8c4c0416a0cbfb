/*
 * Wraps the view model's take-over dismissal as a callable object.
 */
package si.caldetec.pergola.feature.sites

class DismissTakeOverAction(private val vm: ControlViewModel) {
    operator fun invoke() = vm.dismissTakeOver()
}

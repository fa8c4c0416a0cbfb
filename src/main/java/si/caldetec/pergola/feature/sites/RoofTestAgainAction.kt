/*
 * Calls the view model's roofTestAgain when invoked, as a callable object.
 */
package si.caldetec.pergola.feature.sites

class RoofTestAgainAction(private val vm: ControlViewModel) {
    operator fun invoke() = vm.roofTestAgain()
}
